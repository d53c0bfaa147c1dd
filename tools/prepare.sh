#!/usr/bin/env bash
# Android part of the Maven build (run by exec-maven-plugin in generate-sources):
# unpacks the .aar libraries onto the class paths, makes R.java and the resource apk with
# Debian's aapt, lays out in target/src the sources to compile: src/main/java less the
# files that tools/not-built.txt names, and stubs/; builds the native stand-in of stubs/native.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
rm -rf "$T/app.ap_" "$T/aar" "$T/src" "$T/generated-sources/r" "$T/android-stub"
mkdir -p "$T/aar" "$T/classes" "$T/test-classes" "$T/generated-sources/r" "$T/android-stub/res/values"

# 1. .aar libraries: classes.jar and libs/*.jar into the output dirs, res/ kept for aapt
n=0
unpack() { # list-file output-dir
  while IFS= read -r aar || [ -n "$aar" ]; do
    [ -n "$aar" ] || continue
    if [ "$2" = "$T/test-classes" ] && grep -qF "$aar" "$T/aar-main.txt"; then continue; fi
    n=$((n+1)); dir=$T/aar/$(printf %03d $n)-$(basename "$aar" .aar)
    unzip -q -o "$aar" -d "$dir"
    for j in "$dir/classes.jar" "$dir"/libs/*.jar; do [ -f "$j" ] && unzip -q -o "$j" -d "$2"; done
    [ "$2" = "$T/classes" ] || rm -rf "$dir/res"
  done < <(tr ':' '\n' < "$1")
}
unpack "$T/aar-main.txt" "$T/classes"
unpack "$T/aar-test.txt" "$T/test-classes"
rm -rf "$T"/classes/module-info.class "$T"/classes/META-INF/versions "$T"/classes/META-INF/MANIFEST.MF \
       "$T"/test-classes/module-info.class "$T"/test-classes/META-INF/versions "$T"/test-classes/META-INF/MANIFEST.MF

# 2. aapt v1 reads the libraries' AAPT2-era values once these are rewritten
perl -0pi -e 's{<id\s+name="([^"]+)"\s*/>}{<item name="$1" type="id"/>}g;
  s{<attr\s+format="[^"]*"\s+name="(android:[^"]+)"}{<attr name="$1"}g;
  s{<attr\s+name="(android:[^"]+)"\s+format="[^"]*"}{<attr name="$1"}g' $T/aar/*/res/values*/*.xml 2>/dev/null || true
perl -pi -e 's{"\@id/}{"\@+id/}g' $T/aar/*/res/layout*/*.xml 2>/dev/null || true

# attributes newer than Debian's framework-res (API 29), with android.R's ids
cat > "$T/android-stub/AndroidManifest.xml" <<'XML'
<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>
XML
cat > "$T/android-stub/res/values/attrs.xml" <<'XML'
<resources><attr name="lStar" format="float"/><public type="attr" name="lStar" id="0x01010647"/></resources>
XML
aapt package -f -x -M "$T/android-stub/AndroidManifest.xml" -S "$T/android-stub/res" -F "$T/android-stub/android-stub.apk"

# 3. one aapt run: R for the app and, with the same ids, for the packages whose R the code imports
res=(-S src/main/res)
extra=(com.ixtetia.legee7 com.eltador.remote.cloudlang)
for dir in "$T"/aar/*/; do
  [ -d "$dir/res" ] || continue
  res+=(-S "$dir/res")
  if [ -s "$dir/R.txt" ]; then
    extra+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
assets=(); [ -d src/main/assets ] && assets=(-A src/main/assets)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I "$FRAMEWORK" -I "$T/android-stub/android-stub.apk" "${res[@]}" "${assets[@]}" \
  -J "$T/generated-sources/r" --extra-packages "$(IFS=:; echo "${extra[*]}")" -F "$T/app.ap_" \
  2>&1 | grep -v "is beyond type entryCount" || true
[ -f "$T/app.ap_" ] || { echo "aapt failed" >&2; exit 1; }

# 4. sources: src/main/java's, less what tools/not-built.txt names, and the stand-ins in stubs/ (but for
#    the robot's and the servers', which the tests compile: pom.xml, build-helper-maven-plugin, and the
#    native one, step 6)
mkdir -p "$T/src"
cp -rs "$PWD/src/main/java/." "$T/src/"
for f in stubs/*; do
  case "$f" in stubs/robot|stubs/server|stubs/native|stubs/\*) ;; *) cp -rs "$PWD/$f" "$T/src/" ;; esac
done
grep -v '^\s*\(#\|$\)' tools/not-built.txt | awk '{print $1}' | while read -r f; do rm -f "$T/src/$f"; done

# 5. the stand-in servers' TLS key (stubs/server): self-signed for their https host names, and its
#    certificate in the trust store of the test JVM (pom.xml, surefire's argLine)
if [ ! -f "$T/stubs/trust.p12" ]; then
  mkdir -p "$T/stubs"
  rm -f "$T/stubs/server.p12"
  keytool -genkeypair -keystore "$T/stubs/server.p12" -storetype PKCS12 -storepass stand-in -alias server \
    -keyalg RSA -keysize 2048 -validity 3650 -dname "CN=stand-in server" \
    -ext "SAN=dns:www.company.example,dns:content.example,dns:www.cleaner-vendor.example,dns:www.vendor.example,dns:www.maker.example" 2>/dev/null
  keytool -exportcert -keystore "$T/stubs/server.p12" -storepass stand-in -alias server -file "$T/stubs/server.crt" 2>/dev/null
  keytool -importcert -noprompt -keystore "$T/stubs/trust.p12" -storetype PKCS12 -storepass stand-in \
    -alias server -file "$T/stubs/server.crt" 2>/dev/null
fi

# 6. the stand-in of the voice codec's native library (stubs/native), loaded from java.library.path
#    (pom.xml, surefire's argLine); JDK_HOME is the JDK that runs Maven (pom.xml, exec-maven-plugin)
JDK_HOME=${JDK_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")}
mkdir -p "$T/native"
gcc -shared -fPIC -O2 -Wall -I"$JDK_HOME/include" -I"$JDK_HOME/include/linux" \
  -o "$T/native/libNuOneExLib.so" stubs/native/nuoneex.c
