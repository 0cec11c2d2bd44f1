#!/usr/bin/env bash
# Build step, run by Maven in generate-sources (pom.xml) after the AARs are copied to target/aar:
# - puts the classes of each AAR (classes.jar and libs/*.jar) in target/classes, or for the
#   test-only AARs in target/test-classes;
# - packages the manifest with work-runtime's resources (aapt) into target/app.apk, which
#   Robolectric reads, and writes androidx.work.R to target/generated-sources/r;
# - makes the stats server stand-in's TLS key, the trust store and the JVM hosts file in
#   target/tls (nothing of it is committed).
# Arguments: framework-res.apk, key store password.
set -euo pipefail
framework_res=$1
pass=$2
t=target

unpack() { # $1: folder of AARs, $2: class folder
    for aar in "$1"/*.aar; do
        dir=$t/aar/x/$(basename "$aar" .aar)
        [ -d "$dir" ] && continue
        mkdir -p "$dir"
        # unzip exits 11 when an AAR has no libs/ or res/: that is not an error here.
        unzip -qo "$aar" 'classes.jar' 'libs/*.jar' 'res/*' -d "$dir" || [ $? -eq 11 ]
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            if [ -f "$jar" ]; then unzip -qo "$jar" -x 'META-INF/*' -d "$2"; fi
        done
    done
}
mkdir -p $t/classes $t/test-classes
unpack $t/aar/main $t/classes
unpack $t/aar/test $t/test-classes

mkdir -p $t/generated-sources/r
aapt package -f -M src/main/AndroidManifest.xml -S $t/aar/x/work-runtime-2.9.1/res \
    -I "$framework_res" -F $t/app.apk -J $t/generated-sources/r --extra-packages androidx.work

tls=$t/tls
if [ ! -f $tls/trust.p12 ]; then
    mkdir -p $tls
    keytool -genkeypair -keystore $tls/server.p12 -storetype PKCS12 -storepass "$pass" \
        -alias stats-server -keyalg RSA -keysize 2048 -validity 365 -dname CN=stats-server.example \
        -ext SAN=dns:stats-server.example,dns:analytics.example
    keytool -exportcert -keystore $tls/server.p12 -storepass "$pass" -alias stats-server -file $tls/server.crt
    keytool -importcert -noprompt -keystore $tls/trust.p12 -storetype PKCS12 -storepass "$pass" \
        -alias stats-server -file $tls/server.crt
fi
echo "127.0.0.1 stats-server.example analytics.example localhost" > $tls/hosts
