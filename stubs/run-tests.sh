#!/usr/bin/env bash
# Builds the program and runs its tests against the Microsoft 365 and portal stand-ins
# (MongoDB runs in-process in the tests).
set -euo pipefail
cd "$(dirname "$0")/.."
# a fresh stand-in: the tests change its tenant
bash stubs/standins.sh stop 2>/dev/null
bash stubs/standins.sh start > /dev/null
trap 'bash stubs/standins.sh stop' EXIT
mvn -B verify
