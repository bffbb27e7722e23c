#!/usr/bin/env bash
# Builds the program and runs its tests (MongoDB runs in-process in the tests).
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -B verify
