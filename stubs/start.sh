#!/usr/bin/env bash
# Stand-in for the remote lannotix API: makes, once, the test PKI under stubs/pki (TLS key, truststore,
# the five CA files under tools/, an intermediate CA and two user certificates), links the driver
# tools/libneoid.so to Debian's p11-kit-trust.so, then starts stubs/ApiStub.java on 127.0.0.1:443
# and returns when it answers.
set -eu
cd "$(dirname "$0")/.."
pki=stubs/pki
kt() { keytool -noprompt -storepass changeit "$@"; }
if [ ! -f $pki/ac.p12 ]; then
  rm -rf $pki; mkdir -p $pki tools
  kt -keystore $pki/tls.p12 -genkeypair -alias tls -keyalg RSA -dname CN=api.example -validity 3650 \
    -ext SAN=dns:api.example,dns:dev.api.example,dns:hom.api.example,dns:test.api.example
  kt -keystore $pki/tls.p12 -exportcert -alias tls -file $pki/tls.cer
  kt -keystore $pki/truststore.jks -storetype JKS -importcert -alias tls -file $pki/tls.cer
  ks="-keystore $pki/tmp.p12"
  i=0
  for ac in ICP-Brasil ICP-Brasilv2 ICP-Brasilv5 acserprov4 acserproacfv5; do
    kt $ks -genkeypair -alias ac$i -keyalg RSA -dname "CN=AC Teste $ac" -startdate -30d -validity 3650 -ext bc:c
    kt $ks -exportcert -alias ac$i -rfc -file tools/$ac.crt
    i=$((i + 1))
  done
  # assinar ALIAS EMISSOR NOME INICIO [EXTENSAO]: chave nova, certificado emitido por EMISSOR.
  assinar() {
    kt $ks -genkeypair -alias $1 -keyalg RSA -dname "$3"
    kt $ks -certreq -alias $1 | kt $ks -gencert -alias $2 -startdate $4 -validity 1000 ${5:-} | kt $ks -importcert -alias $1
  }
  assinar intermediaria ac0 "CN=AC Intermediaria Teste" -20d "-ext bc:c"
  assinar usuario1 intermediaria "CN=Usuario Teste Um" -10d
  assinar usuario2 intermediaria "CN=Usuario Teste Dois" -5d
  mv $pki/tmp.p12 $pki/ac.p12
fi
mkdir -p tools
ln -sf "$(dpkg -L p11-kit-modules | grep '/p11-kit-trust.so$' | head -n 1)" tools/libneoid.so
if ! (echo > /dev/tcp/127.0.0.1/443) 2> /dev/null; then
  nohup java stubs/ApiStub.java > $pki/servidor.log 2>&1 &
  for _ in $(seq 60); do
    (echo > /dev/tcp/127.0.0.1/443) 2> /dev/null && exit 0
    sleep 1
  done
  cat $pki/servidor.log; exit 1
fi
