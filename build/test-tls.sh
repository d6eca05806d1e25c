#!/usr/bin/env bash
# TLS material for the server stand-in (stubs/server) posing as the app's four https hosts
# (run once per clean build; nothing of it is committed):
#   target/tls/server.p12  key + self-signed cert for the four hosts, password changeit
#   target/tls/trust.p12   trust store holding that cert  (-Djavax.net.ssl.trustStore=...)
#   target/tls/hosts       the four hosts -> 127.0.0.1    (-Djdk.net.hosts.file=...)
set -euo pipefail
DIR=$1/tls
HOSTS="weather-api.example weather-station.example weather-app.example weather-service.example"
[ -s "$DIR/trust.p12" ] && exit 0
rm -rf "$DIR" && mkdir -p "$DIR"
SAN=$(printf 'dns:%s,' $HOSTS)dns:localhost,ip:127.0.0.1
keytool -genkeypair -alias server -keyalg RSA -keysize 2048 -validity 3650 \
  -dname CN=weather-api.example -ext SAN=$SAN \
  -keystore "$DIR/server.p12" -storetype PKCS12 -storepass changeit -keypass changeit
keytool -exportcert -rfc -alias server -keystore "$DIR/server.p12" -storepass changeit -file "$DIR/server.pem"
keytool -importcert -noprompt -alias server -file "$DIR/server.pem" \
  -keystore "$DIR/trust.p12" -storetype PKCS12 -storepass changeit
printf '127.0.0.1 %s\n' $HOSTS > "$DIR/hosts"
