#!/bin/sh
# Part of the back-end's replacement (see README): makes its TLS certificate, one self-signed key
# for every host name in stubs/server/hosts, and a trust store holding it for the test JVM.
set -eu
D=target/backend
[ -f $D/trust.p12 ] && exit 0
mkdir -p $D
SAN=$(cut -d' ' -f2- stubs/server/hosts | sed 's/\([^ ]*\)/dns:\1/g; s/ /,/g')
keytool -genkeypair -alias backend -keyalg RSA -keysize 2048 -validity 3650 -dname CN=service.example \
  -ext "SAN=$SAN" -keystore $D/server.p12 -storetype PKCS12 -storepass changeit -keypass changeit
keytool -exportcert -alias backend -keystore $D/server.p12 -storepass changeit -file $D/backend.cer
keytool -importcert -noprompt -alias backend -file $D/backend.cer -keystore $D/trust.p12 \
  -storetype PKCS12 -storepass changeit
