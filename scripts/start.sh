#!/usr/bin/env bash
# Starts the app as a launcher would, under Robolectric, with the stand-in workspace of stubs/
# up, and prints the URL its WebView loaded. Run scripts/test.sh once first.
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -B -q test-compile
node stubs/workspace-server.js stubs/workspace.json target/stub/server.p12 &
workspace=$!
trap 'kill $workspace' EXIT
mvn -B -q surefire:test -Dtest=StartTest#launcherStartsTheWorkspace | grep 'MainActivity loaded'
