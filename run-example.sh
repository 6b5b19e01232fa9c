#!/usr/bin/env bash
# Runs the example against the Sentry stand-in in stubs/, as root (port 443): ./run-example.sh US|EU LOG_FILE
set -e
mvn -B -q test-compile dependency:build-classpath -Dmdep.outputFile=target/classpath
rm -f target/stub.p12
keytool -genkeypair -keystore target/stub.p12 -storepass changeit -keyalg RSA -dname CN=sentry.example \
  -ext san=dns:sentry.example,dns:emea-sentry.example
java stubs/SentryStub.java target/stub.p12 changeit &
trap "kill $!" EXIT
until (exec 3<>/dev/tcp/127.0.0.1/443) 2>/dev/null; do kill -0 $!; sleep 1; done
java -Djdk.net.hosts.file=stubs/hosts -Djavax.net.ssl.trustStore=target/stub.p12 -Djavax.net.ssl.trustStorePassword=changeit \
  -cp target/classes:target/test-classes:$(cat target/classpath) org.nortador.common.crashreporter.ExampleKt "$@"
