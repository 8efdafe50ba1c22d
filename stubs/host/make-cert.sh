#!/usr/bin/env bash
# Stand-in for the service's TLS certificates: a self-signed key and certificate for every name the
# StandIn HTTPS server answers, and a trust store holding only it. Usage: make-cert.sh OUTDIR
set -e
out=${1:?usage: make-cert.sh OUTDIR}
[ -f "$out/standin.p12" ] && [ -f "$out/truststore.p12" ] && exit 0
mkdir -p "$out"
rm -f "$out/standin.p12" "$out/truststore.p12"
# API hosts, channel mirrors, DoH resolvers, self-check sites and the address service.
names="cdn.service.example kz.service.example edge.service.example api.service.example
  channels-main.example channels-mirror.example cloudflare-dns.com dns.google dns.quad9.net
  www.gstatic.com web.telegram.org mmg.whatsapp.net www.youtube.com mtalk.google.com api.ipify.org"
san=$(printf 'dns:%s,' $names)
keytool -genkeypair -alias standin -keyalg RSA -keysize 2048 -validity 3650 -dname CN=standin \
  -ext "san=${san%,}" -keystore "$out/standin.p12" -storetype PKCS12 -storepass changeit -keypass changeit
keytool -exportcert -alias standin -keystore "$out/standin.p12" -storepass changeit -rfc -file "$out/standin.crt"
keytool -importcert -noprompt -alias standin -file "$out/standin.crt" -keystore "$out/truststore.p12" \
  -storetype PKCS12 -storepass changeit
