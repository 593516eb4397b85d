#!/usr/bin/env bash
# Part of the stand-in workspace: a self-signed certificate for the app's origins, the trust
# store the app's JVM reads it from, and a hosts file that sends those names to this machine.
set -euo pipefail
out=${1:-target/stub}
names="app.workspace.example dev.app.example"
mkdir -p "$out"
rm -f "$out/server.p12" "$out/trust.p12" "$out/server.cer"
keytool -genkeypair -alias workspace -keyalg RSA -keysize 2048 -validity 30 \
    -dname "CN=app.workspace.example" -ext "SAN=dns:app.workspace.example,dns:dev.app.example" \
    -keystore "$out/server.p12" -storetype PKCS12 -storepass changeit -noprompt
keytool -exportcert -alias workspace -keystore "$out/server.p12" -storepass changeit -file "$out/server.cer"
keytool -importcert -alias workspace -file "$out/server.cer" -keystore "$out/trust.p12" \
    -storetype PKCS12 -storepass changeit -noprompt
printf '127.0.0.1 localhost %s\n' "$names" > "$out/hosts"
