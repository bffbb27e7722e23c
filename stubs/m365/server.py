# Stand-in for Microsoft 365 (sign-in, Graph, EWS) and for the portal's mail endpoint, used for local runs and tests;
# not a Microsoft service. One HTTPS server on 127.0.0.1:443 answers for the three Microsoft host names; HTTP on 8090 is the portal.
import argparse
import base64
import hashlib
import hmac
import json
import os
import secrets
import ssl
import sys
import threading
import time
import traceback
import uuid
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

sys.path.insert(0, os.path.dirname(os.path.abspath(__file__)))
from tenant import Tenant, iso, now  # noqa: E402
from graph import Graph, GraphError, error_body  # noqa: E402
from ews import Ews, fault  # noqa: E402

LOGIN, GRAPH, OUTLOOK = 'login.microsoftonline.com', 'graph.microsoft.com', 'outlook.office365.com'
RESOURCES = {'https://graph.microsoft.com': GRAPH, 'https://outlook.office365.com': OUTLOOK}


def b64url(data):
    return base64.urlsafe_b64encode(data).decode('ascii').rstrip('=')


class Tokens:
    """Issues HMAC-signed JWT-shaped access tokens and checks them; the key lives in the run folder,
    so tokens stay valid across a restart of the stand-in."""

    def __init__(self, key, tenant):
        self.key, self.tenant = key, tenant

    def issue(self, resource):
        t = int(time.time())
        claims = {'aud': resource, 'iss': 'https://sts.windows.net/%s/' % self.tenant.tenant_id, 'iat': t, 'nbf': t,
                  'exp': t + 3599, 'appid': self.tenant.client_id, 'tid': self.tenant.tenant_id, 'ver': '1.0'}
        head = b64url(json.dumps({'typ': 'JWT', 'alg': 'HS256'}).encode()) + '.' + b64url(json.dumps(claims).encode())
        return head + '.' + b64url(hmac.new(self.key, head.encode(), hashlib.sha256).digest()), t + 3599

    def check(self, authorization, host):
        if not authorization or not authorization.startswith('Bearer '):
            return 'Access token is empty.'
        token = authorization[7:].strip()
        parts = token.split('.')
        if len(parts) != 3:
            return 'IDX14100: JWT is not well formed.'
        good = b64url(hmac.new(self.key, (parts[0] + '.' + parts[1]).encode(), hashlib.sha256).digest())
        if not hmac.compare_digest(good, parts[2]):
            return 'Access token validation failure. Invalid signature.'
        claims = json.loads(base64.urlsafe_b64decode(parts[1] + '=' * (-len(parts[1]) % 4)))
        if claims.get('exp', 0) < time.time():
            return 'Lifetime validation failed, the token is expired.'
        if RESOURCES.get(claims.get('aud')) != host:
            return 'Invalid audience.'
        return None


def aad_error(status, error, code, description):
    body = {'error': error, 'error_description': 'AADSTS%d: %s' % (code, description), 'error_codes': [code],
            'timestamp': iso(now()).replace('T', ' ').rstrip('Z'), 'trace_id': str(uuid.uuid4()),
            'correlation_id': str(uuid.uuid4()), 'error_uri': 'https://%s/error?code=%d' % (LOGIN, code)}
    return status, body


class Login:
    def __init__(self, tenant, tokens):
        self.tenant, self.tokens = tenant, tokens

    def handle(self, method, path, query, form):
        """Returns (status, JSON object)."""
        parts = path.strip('/').split('/')
        if method == 'GET' and parts == ['common', 'discovery', 'instance']:
            endpoint = query.get('authorization_endpoint', 'https://%s/common/oauth2/v2.0/authorize' % LOGIN)
            return 200, {'tenant_discovery_endpoint': endpoint.replace('/oauth2/v2.0/authorize', '/v2.0/.well-known/openid-configuration'),
                         'api-version': '1.1',
                         'metadata': [{'preferred_network': LOGIN, 'preferred_cache': 'login.windows.net',
                                       'aliases': [LOGIN, 'login.windows.net', 'login.microsoft.com', 'sts.windows.net']}]}
        if method == 'POST' and parts[1:] in (['oauth2', 'v2.0', 'token'], ['oauth2', 'token']):
            return self.token(parts[0], parts[2] == 'v2.0', form)
        return aad_error(404, 'invalid_request', 900561, 'The endpoint only accepts POST requests.')

    def token(self, tenant, v2, form):
        t = self.tenant
        if tenant.lower() not in (t.tenant_id, t.domain.lower()):
            return aad_error(400, 'invalid_request', 90002, "Tenant '%s' not found." % tenant)
        if form.get('grant_type') != 'client_credentials':
            return aad_error(400, 'unsupported_grant_type', 70003, 'The app requested an unsupported grant type.')
        client_id, secret = form.get('client_id'), form.get('client_secret')
        if client_id != t.client_id:
            return aad_error(400, 'unauthorized_client', 700016,
                             "Application with identifier '%s' was not found in the directory." % client_id)
        if secret != t.client_secret:
            return aad_error(401, 'invalid_client', 7000215, 'Invalid client secret provided.')
        if v2:
            scopes = [s for s in form.get('scope', '').split() if s.endswith('/.default')]
            resource = scopes[0][:-len('/.default')] if len(scopes) == 1 else None
            if resource not in RESOURCES:
                return aad_error(400, 'invalid_scope', 1002012, "The provided value for scope '%s' is not valid." % form.get('scope'))
        else:
            resource = form.get('resource', '').rstrip('/')
            if resource not in RESOURCES:
                return aad_error(400, 'invalid_resource', 500011, "The resource principal named '%s' was not found." % resource)
        token, exp = self.tokens.issue(resource)
        if v2:
            return 200, {'token_type': 'Bearer', 'expires_in': 3599, 'ext_expires_in': 3599, 'access_token': token}
        return 200, {'token_type': 'Bearer', 'expires_in': '3599', 'ext_expires_in': '3599', 'expires_on': str(exp),
                     'not_before': str(exp - 3599), 'resource': resource, 'access_token': token}


class Handler(BaseHTTPRequestHandler):
    protocol_version = 'HTTP/1.1'
    server_version = 'Microsoft-IIS/10.0'
    sys_version = ''

    def log_message(self, fmt, *args):
        sys.stderr.write('%s %s\n' % (time.strftime('%H:%M:%S'), fmt % args))
        sys.stderr.flush()

    def body(self):
        if self.headers.get('Transfer-Encoding', '').lower() == 'chunked':
            data = b''
            while True:
                size = int(self.rfile.readline().split(b';')[0].strip() or b'0', 16)
                if size == 0:
                    while self.rfile.readline() not in (b'\r\n', b'\n', b''):
                        pass
                    return data
                data += self.rfile.read(size)
                self.rfile.readline()
        return self.rfile.read(int(self.headers.get('Content-Length') or 0))

    def send(self, status, ctype, data, extra=None):
        self.send_response(status)
        rid = str(uuid.uuid4())
        self.send_header('request-id', rid)
        self.send_header('client-request-id', self.headers.get('client-request-id', rid))
        for k, v in (extra or {}).items():
            self.send_header(k, v)
        if ctype:
            self.send_header('Content-Type', ctype)
        self.send_header('Content-Length', str(len(data)))
        self.end_headers()
        if self.command != 'HEAD':
            self.wfile.write(data)

    def send_json(self, status, obj, extra=None):
        self.send(status, 'application/json; charset=utf-8', json.dumps(obj).encode('utf-8'), extra)

    def dispatch(self):
        body = self.body()
        url = urlsplit(self.path)
        query = {k: v[0] for k, v in parse_qs(url.query, keep_blank_values=True).items()}
        host = (self.headers.get('Host') or '').split(':')[0].lower()
        app = self.server.app
        try:
            if host == LOGIN:
                form = {k: v[0] for k, v in parse_qs(body.decode('utf-8')).items()}
                self.log_message('login %s %s client_id=%s grant_type=%s scope=%s resource=%s', self.command, url.path,
                                 form.get('client_id'), form.get('grant_type'), form.get('scope'), form.get('resource'))
                status, obj = app.login.handle(self.command, url.path, query, form)
                self.send_json(status, obj, {'Cache-Control': 'no-store, no-cache', 'Pragma': 'no-cache'})
            elif host == GRAPH:
                problem = app.tokens.check(self.headers.get('Authorization'), GRAPH)
                if problem:
                    status, obj = error_body(401, 'InvalidAuthenticationToken', problem, str(uuid.uuid4()))
                    self.send_json(status, obj, {'WWW-Authenticate': 'Bearer realm="", authorization_uri='
                                                 '"https://login.microsoftonline.com/common/oauth2/authorize", '
                                                 'client_id="00000003-0000-0000-c000-000000000000"'})
                    return
                try:
                    status, ctype, data = app.graph.handle(self.command, url.path, query, body)
                except GraphError as e:
                    status, obj = error_body(e.status, e.code, e.message, str(uuid.uuid4()))
                    ctype, data = 'application/json; charset=utf-8', json.dumps(obj).encode('utf-8')
                self.send(status, ctype, data)
            elif host == OUTLOOK and url.path.lower() == '/ews/exchange.asmx' and self.command == 'POST':
                problem = app.tokens.check(self.headers.get('Authorization'), OUTLOOK)
                if problem:
                    self.log_message('ews 401: %s', problem)
                    self.send(401, None, b'', {'WWW-Authenticate': 'Bearer client_id="00000002-0000-0ff1-ce00-000000000000", '
                                                                  'error="invalid_token"', 'x-ms-diagnostics':
                                                   '2000001;reason="%s";error_category="invalid_token"' % problem})
                    return
                status, data = app.ews.handle(body)
                self.send(status, 'text/xml; charset=utf-8', data)
            else:
                self.send_json(404, {'error': {'code': 'NotFound', 'message': 'No stand-in for %s %s' % (host, url.path)}})
        except Exception as e:  # a bug in the stand-in: answer 500 and keep serving
            traceback.print_exc()
            if host == OUTLOOK:
                self.send(500, 'text/xml; charset=utf-8', fault('ErrorInternalServerError', str(e)))
            else:
                self.send_json(500, {'error': {'code': 'InternalServerError', 'message': str(e)}})

    do_GET = do_POST = do_PUT = do_PATCH = do_DELETE = dispatch


class PortalHandler(BaseHTTPRequestHandler):
    """The portal's notification endpoint: records each POST to /paracloud/cloud/{cloudName}/mail."""
    protocol_version = 'HTTP/1.1'
    log_message = Handler.log_message

    def reply(self, status, obj):
        data = json.dumps(obj).encode('utf-8')
        self.send_response(status)
        self.send_header('Content-Type', 'application/json')
        self.send_header('Content-Length', str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def do_POST(self):
        data = self.rfile.read(int(self.headers.get('Content-Length') or 0))
        parts = urlsplit(self.path).path.strip('/').split('/')
        if len(parts) == 4 and parts[0] == 'paracloud' and parts[1] == 'cloud' and parts[3] == 'mail':
            try:
                body = json.loads(data or b'null')
            except ValueError:
                body = data.decode('utf-8', 'replace')
            with self.server.lock:
                self.server.recorded.append({'cloudName': parts[2], 'headers': {
                    k: self.headers[k] for k in ('Content-Type', 'isInternalCall', 'bkupsDone') if k in self.headers},
                    'body': body})
            self.reply(200, {'status': 'recorded'})
        else:
            self.reply(404, {'error': 'not found'})

    def do_GET(self):
        if urlsplit(self.path).path == '/recorded':
            with self.server.lock:
                self.reply(200, list(self.server.recorded))
        else:
            self.reply(404, {'error': 'not found'})


class App:
    def __init__(self, data, run):
        self.tenant = Tenant(data)
        key_file = os.path.join(run, 'token.key')
        if not os.path.exists(key_file):
            with open(key_file, 'wb') as f:
                f.write(secrets.token_bytes(32))
        with open(key_file, 'rb') as f:
            self.tokens = Tokens(f.read(), self.tenant)
        self.login = Login(self.tenant, self.tokens)
        self.graph = Graph(self.tenant)
        self.ews = Ews(self.tenant)
        with open(os.path.join(run, 'ids.json'), 'w', encoding='utf-8') as f:
            json.dump(self.tenant.manifest(), f, indent=2)


def main():
    here = os.path.dirname(os.path.abspath(__file__))
    p = argparse.ArgumentParser(description=__doc__)
    p.add_argument('--data', default=os.path.join(here, '..', 'tenant'))
    p.add_argument('--run', default=os.path.join(here, '..', '.run'))
    p.add_argument('--bind', default='127.0.0.1')
    p.add_argument('--port', type=int, default=443)
    p.add_argument('--portal-port', type=int, default=8090)
    a = p.parse_args()
    app = App(a.data, a.run)
    httpd = ThreadingHTTPServer((a.bind, a.port), Handler)
    httpd.daemon_threads = True
    httpd.app = app
    ctx = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    ctx.load_cert_chain(os.path.join(a.run, 'server.crt'), os.path.join(a.run, 'server.key'))
    httpd.socket = ctx.wrap_socket(httpd.socket, server_side=True)
    portal = ThreadingHTTPServer((a.bind, a.portal_port), PortalHandler)
    portal.daemon_threads = True
    portal.recorded, portal.lock = [], threading.Lock()
    threading.Thread(target=portal.serve_forever, daemon=True).start()
    sys.stderr.write('m365 stand-in on https://%s:%d, portal stand-in on http://%s:%d\n'
                     % (a.bind, a.port, a.bind, a.portal_port))
    sys.stderr.flush()
    httpd.serve_forever()


if __name__ == '__main__':
    main()
