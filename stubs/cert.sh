#!/usr/bin/env bash
# Makes the apps.example stand-in's certificate (also the tests' trust store) and a hosts file
# that resolves apps.example to this machine, in the folder given.
set -euo pipefail
dir=$1
mkdir -p "$dir"
printf '127.0.0.1 apps.example\n127.0.0.1 localhost\n' > "$dir/hosts"
[ -f "$dir/apps.example.p12" ] || keytool -genkeypair -alias apps.example -keyalg RSA -keysize 2048 \
  -validity 3650 -dname "CN=apps.example" -ext "SAN=dns:apps.example" -storetype PKCS12 \
  -keystore "$dir/apps.example.p12" -storepass changeit -keypass changeit
