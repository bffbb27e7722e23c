# Stand-in for the Microsoft Graph v1.0/beta calls the program makes, used for local runs and tests; not Microsoft Graph.
# Answers in Graph's JSON shapes from the in-memory tenant (tenant.py); one page per collection.
import base64
import json
import mimetypes
import re
import uuid
from urllib.parse import unquote

from tenant import LOCK, iso, now, b64id

ROOT = 'https://graph.microsoft.com/'


class GraphError(Exception):
    def __init__(self, status, code, message):
        super().__init__(message)
        self.status, self.code, self.message = status, code, message


def not_found(what='The specified object was not found in the store.', code='ErrorItemNotFound'):
    return GraphError(404, code, what)


def error_body(status, code, message, request_id):
    return status, {'error': {'code': code, 'message': message,
                              'innerError': {'date': iso(now()), 'request-id': request_id,
                                             'client-request-id': request_id}}}


def collection(context, values, **extra):
    out = {'@odata.context': context, 'value': values}
    out.update(extra)
    return out


# ---------------------------------------------------------------- JSON shapes

def user_json(u):
    return {'businessPhones': [], 'displayName': u.display_name, 'givenName': u.given_name, 'jobTitle': None,
            'mail': u.mail, 'mobilePhone': None, 'officeLocation': None, 'preferredLanguage': 'en-US',
            'surname': u.surname, 'userPrincipalName': u.upn, 'id': u.id}


def drive_json(tenant, d):
    used = d.root.size()
    owner = d.user
    site = tenant.domain.split('.')[0]
    return {'id': d.id, 'driveType': 'business', 'name': 'OneDrive', 'description': '',
            'createdDateTime': iso(d.root.created), 'lastModifiedDateTime': iso(d.root.modified),
            'webUrl': 'https://%s-my.sharepoint.com/personal/%s/Documents' % (site, re.sub(r'[@.]', '_', owner.upn)),
            'owner': {'user': {'id': owner.id, 'displayName': owner.display_name, 'email': owner.mail}},
            'quota': {'deleted': 0, 'remaining': max(d.quota_total - used, 0), 'state': 'normal',
                      'total': d.quota_total, 'used': used}}


def item_json(it):
    d = it.drive
    out = {'id': it.id, 'name': it.name, 'size': it.size(),
           'createdDateTime': iso(it.created), 'lastModifiedDateTime': iso(it.modified),
           'eTag': '"{%s},%d"' % (str(uuid.uuid5(uuid.NAMESPACE_URL, it.id)).upper(), it.version),
           'cTag': '"c:{%s},%d"' % (it.id, it.version),
           'webUrl': drive_json(d.user.tenant, d)['webUrl'] + ('/' + it.path() if it.parent else ''),
           'createdBy': {'user': {'id': d.user.id, 'displayName': d.user.display_name, 'email': d.user.mail}},
           'lastModifiedBy': {'user': {'id': d.user.id, 'displayName': d.user.display_name, 'email': d.user.mail}},
           'fileSystemInfo': {'createdDateTime': iso(it.created), 'lastModifiedDateTime': iso(it.modified)}}
    if it.parent is not None:
        parent_path = it.parent.path()
        out['parentReference'] = {'driveType': 'business', 'driveId': d.id, 'id': it.parent.id,
                                  'path': '/drives/%s/root:%s' % (d.id, '/' + parent_path if parent_path else '')}
    else:
        out['root'] = {}
        out['parentReference'] = {'driveType': 'business', 'driveId': d.id}
    if it.is_folder:
        out['folder'] = {'childCount': len(it.children)}
    else:
        out['file'] = {'mimeType': mimetypes.guess_type(it.name)[0] or 'application/octet-stream'}
    return out


def address_json(pairs):
    return [{'emailAddress': {'name': n or a, 'address': a}} for n, a in pairs]


def message_json(m):
    ctype, content = m.body()
    frm = m.addresses('From')
    atts = m.attachments()
    sent = m.sent()
    out = {'id': m.rest_id, 'createdDateTime': iso(m.created), 'lastModifiedDateTime': iso(m.modified),
           'changeKey': 'CQAAAB' + str(m.version), 'categories': [],
           'receivedDateTime': iso(sent), 'sentDateTime': iso(sent),
           'hasAttachments': bool(atts or m.references),
           'internetMessageId': str(m.msg.get('Message-ID', '')), 'subject': m.subject(),
           'bodyPreview': re.sub(r'<[^>]*>', '', content).strip()[:255], 'importance': 'normal',
           'parentFolderId': m.folder.id, 'conversationId': b64id('AAQkAG', 'conv', m.subject()),
           'isDeliveryReceiptRequested': False, 'isReadReceiptRequested': False, 'isRead': m.is_read,
           'isDraft': False, 'webLink': 'https://outlook.office365.com/owa/?ItemID=%s' % m.rest_id,
           'inferenceClassification': m.inference, 'body': {'contentType': ctype, 'content': content},
           'toRecipients': address_json(m.addresses('To')), 'ccRecipients': address_json(m.addresses('Cc')),
           'bccRecipients': address_json(m.addresses('Bcc')), 'replyTo': address_json(m.addresses('Reply-To')),
           'flag': {'flagStatus': 'notFlagged'}}
    if frm:
        out['sender'] = out['from'] = address_json(frm[:1])[0]
    return out


def attachment_json(m, att_id, part, with_bytes=True):
    data = part.get_payload(decode=True) or b''
    out = {'@odata.type': '#microsoft.graph.fileAttachment', 'id': att_id, 'lastModifiedDateTime': iso(m.modified),
           'name': part.get_filename() or 'attachment', 'contentType': part.get_content_type(), 'size': len(data),
           'isInline': part.get_content_disposition() == 'inline',
           'contentId': (part.get('Content-ID') or '').strip('<>') or None, 'contentLocation': None}
    if with_bytes:
        out['contentBytes'] = base64.b64encode(data).decode('ascii')
    return out


def contact_json(c):
    """Graph always sends the three addresses of a contact, empty when unset."""
    return dict({'homeAddress': {}, 'businessAddress': {}, 'otherAddress': {}}, **c)


def folder_json(f):
    return {'id': f.id, 'displayName': f.name, 'parentFolderId': f.parent.id if f.parent else None,
            'childFolderCount': len(f.children), 'unreadItemCount': sum(1 for m in f.messages if not m.is_read),
            'totalItemCount': len(f.messages), 'sizeInBytes': sum(len(m.mime()) for m in f.messages),
            'isHidden': False}


# ---------------------------------------------------------------- request handling

class Graph:
    def __init__(self, tenant):
        self.tenant = tenant

    def handle(self, method, path, query, body):
        """path is the request path, e.g. /v1.0/users/{id}/drive. Returns (status, content type, bytes)."""
        _, version, rest = (path.split('/', 2) + [''])[:3]
        with LOCK:
            status, payload = self.route(method, version, unquote(rest).rstrip('/'), query, body)
        if isinstance(payload, tuple):            # raw content: (content type, bytes)
            return status, payload[0], payload[1]
        if payload is None:
            return status, None, b''
        return status, 'application/json;odata.metadata=minimal;odata.streaming=true;IEEE754Compatible=false;charset=utf-8', \
            json.dumps(payload).encode('utf-8')

    def route(self, method, version, rest, query, body):
        ctx = ROOT + version + '/$metadata#'
        segs = rest.split('/') if rest else []
        if not segs:
            raise not_found('Resource not found for the segment.', 'BadRequest')
        if segs[0] == 'users' and len(segs) == 1 and method == 'GET':
            return 200, collection(ctx + 'users', [user_json(u) for u in self.filter_users(query)])
        if segs[0] == 'users':
            user = self.tenant.user(segs[1])
            if user is None:
                raise GraphError(404, 'Request_ResourceNotFound',
                                 "Resource '%s' does not exist or one of its queried reference-property objects are not present." % segs[1])
            return self.user_route(method, version, user, segs[2:], rest, query, body, ctx)
        if segs[0] == 'drives' and len(segs) >= 2:
            drive = next((u.drive for u in self.tenant.users if u.drive.id == segs[1]), None)
            if drive is None:
                raise not_found('The drive does not exist.', 'itemNotFound')
            return self.drive_route(method, drive, rest.split('/', 2)[2] if len(segs) > 2 else '', query, body, ctx)
        raise GraphError(400, 'BadRequest', "Resource not found for the segment '%s'." % segs[0])

    def filter_users(self, query):
        users = list(self.tenant.users)
        flt = query.get('$filter')
        if flt:
            m = re.fullmatch(r"(mail|userPrincipalName)\s+eq\s+'((?:[^']|'')*)'", flt.strip(), re.I)
            if not m:
                raise GraphError(400, 'Request_UnsupportedQuery', 'Unsupported or invalid query filter clause specified.')
            wanted = m.group(2).replace("''", "'").lower()
            users = [u for u in users if (u.mail if m.group(1).lower() == 'mail' else u.upn).lower() == wanted]
        if '$top' in query:
            users = users[:int(query['$top'])]
        return users

    # ---- /users/{id}/...
    def user_route(self, method, version, user, segs, rest, query, body, ctx):
        t = self.tenant
        if segs and segs[0] == 'drive':
            return self.drive_route(method, user.drive, rest.split('/', 3)[3] if len(segs) > 1 else '', query, body, ctx)
        if segs and segs[0] in ('translateExchangeIds', 'microsoft.graph.translateExchangeIds') and method == 'POST':
            return 200, collection(ctx + 'Collection(microsoft.graph.convertIdResult)', self.translate(user, json.loads(body)))
        if segs and segs[0] == 'messages' and len(segs) >= 2:
            msg = t.messages_rest.get(segs[1])
            if msg is None or msg.user is not user:
                raise not_found()
            return self.message_route(method, msg, segs[2:], body, ctx + 'users(\'%s\')/messages' % user.id)
        if segs and segs[0] == 'mailFolders':
            return self.folder_route(method, user, segs[1:], ctx, version, rest)
        if segs and segs[0] == 'contacts':
            return self.contact_route(method, user, segs[1:], body, ctx + 'users(\'%s\')/contacts' % user.id)
        if version == 'beta' and segs[:2] == ['outlook', 'tasks']:
            return self.task_route(method, user, segs[2:], body, ctx + 'users(\'%s\')/outlook/tasks' % user.id)
        raise GraphError(400, 'BadRequest', 'Unsupported segment: /' + rest)

    def translate(self, user, req):
        src, dst = req.get('sourceIdType'), req.get('targetIdType')
        out = []
        for i in req.get('inputIds', []):
            m = {'restId': self.tenant.messages_rest, 'ewsId': self.tenant.messages_ews}.get(src, {}).get(i)
            if m is not None and m.user is user and dst in ('restId', 'ewsId'):
                out.append({'sourceId': i, 'targetId': m.rest_id if dst == 'restId' else m.ews_id})
            else:
                out.append({'sourceId': i, 'errorDetails': {'code': 'ErrorInvalidIdMalformed',
                                                            'message': 'Id is malformed.'}})
        return out

    def message_route(self, method, m, segs, body, ctx):
        if not segs:
            if method == 'GET':
                return 200, dict(message_json(m), **{'@odata.context': ctx + '/$entity'})
            if method == 'PATCH':
                patch = json.loads(body)
                if 'body' in patch:
                    m.set_body(patch['body'].get('contentType', 'text').lower(), patch['body'].get('content', ''))
                if 'inferenceClassification' in patch:
                    m.inference = patch['inferenceClassification']
                m.version += 1
                return 200, dict(message_json(m), **{'@odata.context': ctx + '/$entity'})
        elif segs == ['$value'] and method == 'GET':
            return 200, ('text/plain', m.mime())
        elif segs[0] == 'attachments':
            atts = m.attachments()
            if len(segs) == 1 and method == 'GET':
                values = [attachment_json(m, i, p) for i, p in atts] + m.references
                return 200, collection(ctx + '(\'%s\')/attachments' % m.rest_id, values)
            if len(segs) == 1 and method == 'POST':
                return 201, self.add_attachment(m, json.loads(body))
            found = next(((i, p) for i, p in atts if i == segs[1]), None)
            ref = next((r for r in m.references if r['id'] == segs[1]), None)
            if found is None and ref is None:
                raise not_found()
            if len(segs) == 2 and method == 'GET':
                return 200, ref if ref else attachment_json(m, *found)
            if len(segs) == 2 and method == 'DELETE':
                if ref:
                    m.references.remove(ref)
                    m.version += 1
                else:
                    m.remove_part(found[1])
                return 204, None
            if segs[2:] == ['$value'] and method == 'GET' and found:
                return 200, (found[1].get_content_type(), found[1].get_payload(decode=True) or b'')
        raise GraphError(405, 'ErrorInvalidRequest', 'The OData request is not supported.')

    def add_attachment(self, m, att):
        kind = att.get('@odata.type', '')
        if kind == '#microsoft.graph.referenceAttachment':
            ref = {'@odata.type': kind, 'id': b64id('AAMkAGA', 'ref', m.key, att.get('name', ''), str(len(m.references))),
                   'lastModifiedDateTime': iso(now()), 'name': att.get('name'), 'contentType': None, 'size': 0,
                   'isInline': False, 'sourceUrl': att.get('sourceUrl'), 'providerType': att.get('providerType', 'other'),
                   'thumbnailUrl': None, 'previewUrl': None, 'permission': att.get('permission', 'other'),
                   'isFolder': str(att.get('isFolder')).lower() == 'true'}
            m.references.append(ref)
            m.version += 1
            return ref
        raise GraphError(400, 'ErrorInvalidRequest', 'Unsupported attachment type.')

    def folder_route(self, method, user, segs, ctx, version, rest):
        fctx = ctx + 'users(\'%s\')/mailFolders' % user.id
        delta = ('delta', 'microsoft.graph.delta')
        link = ROOT + version + '/' + rest.split('?')[0] + '?$deltatoken=' + b64id('', 'delta', user.id, iso(now()))
        if method != 'GET' or not segs:
            raise GraphError(405, 'ErrorInvalidRequest', 'The OData request is not supported.')
        if segs[0] in delta and len(segs) == 1:
            return 200, collection(fctx + '/delta', [folder_json(f) for f in user.root.descendants()],
                                   **{'@odata.deltaLink': link})
        folder = self.tenant.folders.get(segs[0]) or user.folder_by_wellknown(segs[0])
        if folder is None or folder.user is not user or folder.store != 'mailbox':
            raise not_found()
        if len(segs) == 1:
            return 200, dict(folder_json(folder), **{'@odata.context': fctx + '/$entity'})
        if segs[1:] == ['messages']:   # (listings of messages, contacts and tasks are for checking restores)
            return 200, collection(fctx + '(\'%s\')/messages' % folder.id,
                                   [message_json(m) for m in folder.messages])
        if segs[1:] == ['childFolders']:
            return 200, collection(fctx + '(\'%s\')/childFolders' % folder.id, [folder_json(f) for f in folder.children])
        if len(segs) == 3 and segs[1] == 'childFolders' and segs[2] in delta:
            return 200, collection(fctx + '/delta', [folder_json(f) for f in folder.children],
                                   **{'@odata.deltaLink': link})
        raise GraphError(400, 'BadRequest', 'Unsupported segment.')

    def contact_route(self, method, user, segs, body, ctx):
        if not segs and method == 'POST':
            obj = json.loads(body)
            obj.pop('@odata.type', None)
            cid = b64id('AAMkAGC', 'contacts', user.upn, 'new', user.next_seq(), length=60)
            obj = self.tenant.stamp(obj, cid, now())
            obj['parentFolderId'] = b64id('AAMkAGF', 'folder', user.upn, 'contacts')
            user.contacts[cid] = obj
            return 201, dict(contact_json(obj), **{'@odata.context': ctx + '/$entity'})
        if segs[1:] == ['photo', '$value'] and method == 'PUT' and segs[0] in user.contacts:
            user.photos[segs[0]] = ('image/jpeg' if body[:2] == b'\xff\xd8' else 'image/png', body)
            return 200, None
        if not segs and method == 'GET':
            return 200, collection(ctx, [contact_json(c) for c in user.contacts.values()])
        if segs and method == 'GET':
            contact = user.contacts.get(segs[0])
            if contact is None:
                raise not_found()
            if len(segs) == 1:
                return 200, dict(contact_json(contact), **{'@odata.context': ctx + '/$entity'})
            photo = user.photos.get(segs[0])
            if segs[1] == 'photo' and photo is None:
                raise not_found('The photo wasn\'t found.', 'ErrorItemNotFound')
            if segs[1:] == ['photo']:
                return 200, {'@odata.context': ctx + '(\'%s\')/photo/$entity' % segs[0], '@odata.mediaContentType': photo[0],
                             '@odata.mediaEtag': '"%s"' % b64id('', 'photo', segs[0], length=20),
                             'id': 'default', 'height': None, 'width': None}
            if segs[1:] == ['photo', '$value']:
                return 200, photo
        raise GraphError(405, 'ErrorInvalidRequest', 'The OData request is not supported.')

    def task_route(self, method, user, segs, body, ctx):
        if not segs and method == 'POST':
            obj = json.loads(body)
            obj.pop('@odata.type', None)
            tid = b64id('AAMkAGT', 'tasks', user.upn, 'new', user.next_seq(), length=60)
            user.tasks[tid] = self.tenant.stamp(obj, tid, now())
            return 201, dict(self.task_json(user, user.tasks[tid]), **{'@odata.context': ctx + '/$entity'})
        if not segs and method == 'GET':
            return 200, collection(ctx, [self.task_json(user, t) for t in user.tasks.values()])
        if len(segs) == 1 and method == 'GET':
            task = user.tasks.get(segs[0])
            if task is None:
                raise not_found()
            return 200, dict(self.task_json(user, task), **{'@odata.context': ctx + '/$entity'})
        raise GraphError(405, 'ErrorInvalidRequest', 'The OData request is not supported.')

    @staticmethod
    def task_json(user, task):
        out = {'assignedTo': '', 'body': {'contentType': 'text', 'content': ''}, 'categories': [],
               'completedDateTime': None, 'dueDateTime': None, 'hasAttachments': False, 'importance': 'normal',
               'isReminderOn': False, 'owner': user.display_name,
               'parentFolderId': b64id('AAMkAGF', 'folder', user.upn, 'tasks'), 'recurrence': None,
               'reminderDateTime': None, 'sensitivity': 'normal', 'startDateTime': None, 'status': 'notStarted',
               'subject': ''}
        out.update(task)
        return out

    # ---- /drives/{id}/... and /users/{id}/drive/...
    def drive_route(self, method, drive, rest, query, body, ctx):
        if rest == '':
            if method == 'GET':
                return 200, dict(drive_json(self.tenant, drive), **{'@odata.context': ctx + 'drives/$entity'})
            raise GraphError(405, 'invalidRequest', 'Method not allowed.')
        m = re.match(r'^(root|items/([^/:]+))(.*)$', rest)
        if not m:
            raise GraphError(400, 'invalidRequest', 'Invalid request.')
        if drive.user.access_denied:
            raise GraphError(403, 'accessDenied', 'Access denied.')
        item = drive.root if m.group(1) == 'root' else drive.items.get(m.group(2))
        if item is None:
            raise not_found('The resource could not be found.', 'itemNotFound')
        tail = m.group(3)
        path = None
        if tail.startswith(':'):                    # path addressing: item:/a/b:/rest  or  item:/a/b
            end = tail.find(':', 1)
            path, tail = (tail[1:], '') if end < 0 else (tail[1:end], tail[end + 1:])
            path = path.strip('/')
        cm = re.match(r'^/children/([^/]+)(/content)$', tail)   # item/children/{name}/content
        if cm:
            path, tail = cm.group(1), cm.group(2)
        if path:
            parts = path.split('/')
            if method == 'PUT' and tail == '/content':
                return self.upload(drive, item, parts, body, ctx)
            for p in parts:
                nxt = drive.child(item, p) if item.is_folder else None
                if nxt is None:
                    raise not_found('The resource could not be found.', 'itemNotFound')
                item = nxt
        if tail in ('', '/') and method == 'GET':
            return 200, dict(item_json(item), **{'@odata.context': ctx + 'drives(\'%s\')/items/$entity' % drive.id})
        if tail in ('', '/') and method == 'DELETE':
            if item is drive.root:
                raise GraphError(403, 'accessDenied', 'The root cannot be deleted.')
            drive.delete(item)
            return 204, None
        if tail == '/children' and method == 'GET':
            values = [item_json(c) for c in sorted(item.children.values(), key=lambda c: c.name.lower())]
            return 200, collection(ctx + 'drives(\'%s\')/items(\'%s\')/children' % (drive.id, item.id), values)
        if tail == '/content' and method == 'GET':
            if item.is_folder:
                raise GraphError(400, 'invalidRequest', 'Folders have no content.')
            return 200, (item_json(item)['file']['mimeType'], item.content)
        if tail == '/content' and method == 'PUT':
            if item.is_folder:
                raise GraphError(400, 'invalidRequest', 'Cannot upload content to a folder.')
            return self.upload(drive, item.parent, [item.name], body, ctx)
        raise GraphError(400, 'invalidRequest', 'Unsupported request.')

    def upload(self, drive, parent, parts, body, ctx):
        if not parent.is_folder:
            raise GraphError(400, 'invalidRequest', 'The parent of an upload must be a folder.')
        for p in parts[:-1]:                        # missing folders on the path are created
            nxt = drive.child(parent, p)
            if nxt is None:
                nxt = drive.new_item(parent, p, True)
            elif not nxt.is_folder:
                raise GraphError(409, 'nameAlreadyExists', 'A file with the name %s already exists.' % p)
            parent = nxt
        existing = drive.child(parent, parts[-1])
        if existing is not None and existing.is_folder:
            raise GraphError(409, 'nameAlreadyExists', 'A folder with the same name already exists.')
        if existing is not None:
            existing.content, existing.modified = body, now()
            existing.version += 1
            status, item = 200, existing
        else:
            status, item = 201, drive.new_item(parent, parts[-1], False, body)
        parent.modified = now()
        return status, dict(item_json(item), **{'@odata.context': ctx + 'drives(\'%s\')/items/$entity' % drive.id})
