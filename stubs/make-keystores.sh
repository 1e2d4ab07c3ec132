#!/bin/bash
# Makes the keystores the server and the stand-ins load from a server home (default: the current folder):
#   server.jks, serverTrustStore.jks  (password KEYSTORE_PASSWORD): the server's WebSocket host and web server
#   keystore.jks, truststore.ts       (password abouttime): the cloud host connector
# One self-signed certificate for localhost / 127.0.0.1 serves the server and every stand-in; the trust stores hold it.
set -euo pipefail
cd "${1:-.}"
[ -f server.jks ] && [ -f serverTrustStore.jks ] && [ -f keystore.jks ] && [ -f truststore.ts ] && exit 0
rm -f server.jks serverTrustStore.jks keystore.jks truststore.ts localhost.cer
keytool -genkeypair -noprompt -alias localhost -keyalg RSA -keysize 2048 -validity 3650 \
    -dname "CN=localhost" -ext "SAN=dns:localhost,ip:127.0.0.1" \
    -keystore server.jks -storetype JKS -storepass KEYSTORE_PASSWORD -keypass KEYSTORE_PASSWORD
keytool -exportcert -noprompt -alias localhost -keystore server.jks -storepass KEYSTORE_PASSWORD -file localhost.cer
keytool -importcert -noprompt -alias localhost -file localhost.cer \
    -keystore serverTrustStore.jks -storetype JKS -storepass KEYSTORE_PASSWORD
keytool -importkeystore -noprompt -srcalias localhost -srckeystore server.jks -srcstorepass KEYSTORE_PASSWORD -srckeypass KEYSTORE_PASSWORD \
    -destkeystore keystore.jks -deststoretype JKS -deststorepass abouttime -destkeypass abouttime
keytool -importcert -noprompt -alias localhost -file localhost.cer -keystore truststore.ts -storetype JKS -storepass abouttime
rm -f localhost.cer
