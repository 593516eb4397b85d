#!/usr/bin/env bash
# Installs what the build needs on a clean checkout (Debian's aapt and framework resources,
# Capacitor from npm, the rest from Maven Central), builds the app and runs its tests.
set -euo pipefail
cd "$(dirname "$0")/.."
if ! command -v aapt >/dev/null || [ ! -f /usr/share/android-framework-res/framework-res.apk ]; then
    apt-get update -qq
    apt-get install -y -qq aapt android-framework-res unzip >/dev/null
fi
npm ci --no-audit --no-fund
mvn -B test "$@"
