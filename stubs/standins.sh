#!/bin/sh
# Starts and stops the Microsoft 365 and portal stand-ins used for local runs and tests; not a production service.
# Usage: stubs/standins.sh start|stop   (start prints the JVM flags the program and the tests must use)
set -e
STUBS=$(cd "$(dirname "$0")" && pwd)
RUN="$STUBS/.run"
PID="$RUN/m365.pid"
LOG="$RUN/m365.log"
STOREPASS=changeit

running() { [ -f "$PID" ] && kill -0 "$(cat "$PID")" 2>/dev/null; }

setting() { python3 -c "import json,sys; d=json.load(open('$STUBS/tenant/tenant.json')); print($1)"; }

flags() {
  echo "-Djdk.net.hosts.file=$RUN/hosts" \
       "-Djavax.net.ssl.trustStore=$RUN/truststore.p12" \
       "-Djavax.net.ssl.trustStorePassword=$STOREPASS" \
       "-Djavax.net.ssl.trustStoreType=PKCS12" \
       "-Dms.client.id=$(setting "d['app']['clientId']")" \
       "-Dms.client.secret=$(setting "d['app']['clientSecret']")" \
       "-Dms.tenant.id=$(setting "d['tenantId']")" \
       "-Dparacloud.url=http://127.0.0.1:8090"
}

answers() {
  python3 - "$RUN/server.crt" <<'PY'
import socket, ssl, sys, urllib.request
ctx = ssl.create_default_context(cafile=sys.argv[1])
for host in ('login.microsoftonline.com', 'graph.microsoft.com', 'outlook.office365.com'):
    with socket.create_connection(('127.0.0.1', 443), timeout=2) as raw, ctx.wrap_socket(raw, server_hostname=host) as s:
        s.sendall(b'GET / HTTP/1.1\r\nHost: ' + host.encode() + b'\r\nConnection: close\r\n\r\n')
        if not s.recv(9).startswith(b'HTTP/1.1 '):
            sys.exit(1)
urllib.request.urlopen('http://127.0.0.1:8090/recorded', timeout=2).read()
PY
}

case "$1" in
start)
  mkdir -p "$RUN"
  # stubs/hosts plus this machine's own name, so that InetAddress.getLocalHost() still resolves
  { cat "$STUBS/hosts"; echo "127.0.0.1 $(hostname)"; } >"$RUN/hosts"
  if [ ! -f "$RUN/server.crt" ] || [ ! -f "$RUN/server.key" ] || [ ! -f "$RUN/truststore.p12" ]; then
    rm -f "$RUN/server.crt" "$RUN/server.key" "$RUN/truststore.p12"
    openssl req -x509 -newkey rsa:2048 -nodes -days 825 -subj "/CN=graph.microsoft.com" \
      -addext "subjectAltName=DNS:graph.microsoft.com,DNS:login.microsoftonline.com,DNS:outlook.office365.com" \
      -keyout "$RUN/server.key" -out "$RUN/server.crt" 2>/dev/null
    keytool -importcert -noprompt -alias m365-standin -file "$RUN/server.crt" \
      -keystore "$RUN/truststore.p12" -storetype PKCS12 -storepass "$STOREPASS" >/dev/null 2>&1
  fi
  if running; then
    echo "already running (pid $(cat "$PID"))" >&2
  else
    nohup python3 -B "$STUBS/m365/server.py" --data "$STUBS/tenant" --run "$RUN" >>"$LOG" 2>&1 &
    echo $! >"$PID"
    i=0
    until answers 2>/dev/null; do
      i=$((i + 1))
      if ! running || [ $i -ge 100 ]; then
        echo "the stand-in did not start; last lines of $LOG:" >&2
        tail -n 20 "$LOG" >&2
        exit 1
      fi
      sleep 0.2
    done
    echo "started (pid $(cat "$PID")), log $LOG, ids $RUN/ids.json" >&2
  fi
  flags | tee "$RUN/jvm-flags.txt"
  ;;
stop)
  if running; then
    kill "$(cat "$PID")"
    i=0
    while running && [ $i -lt 50 ]; do i=$((i + 1)); sleep 0.1; done
    echo "stopped" >&2
  else
    echo "not running" >&2
  fi
  rm -f "$PID"
  ;;
*)
  echo "usage: $0 start|stop" >&2
  exit 2
  ;;
esac
