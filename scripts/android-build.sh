#!/usr/bin/env bash
# Android build step that Maven lacks: unpacks the AARs that maven-dependency-plugin copied into
# target/aars, makes R.java and target/resources.apk with one aapt call, the AIDL interfaces and BuildConfig.
set -euo pipefail
T=target
rm -rf "$T/aar" "$T/generated-sources/r" "$T/generated-sources/aidl"
mkdir -p "$T/aar" "$T/classes" "$T/test-classes" "$T/generated-sources/r" "$T/generated-sources/aidl"
res=() pkgs=()
for scope in main test; do
  out=$T/classes; [ "$scope" = test ] && out=$T/test-classes
  for aar in "$T/aars/$scope"/*.aar; do
    [ -e "$aar" ] && [ ! -e "$T/aar/$(basename "$aar" .aar)" ] || continue
    x=$T/aar/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$x"
    for jar in "$x/classes.jar" "$x"/libs/*.jar; do
      [ -e "$jar" ] && unzip -qo "$jar" -d "$out"
    done
    rm -f "$out/META-INF/MANIFEST.MF"
    if [ -s "$x/R.txt" ] && [ -d "$x/res" ]; then
      # aapt of Android 10 reads neither aapt2's <id name=".."/> nor the newer android:lStar attribute.
      find "$x/res" -name '*.xml' -exec sed -i -e 's#<id name="\([^"]*\)"/>#<item type="id" name="\1"/>#g' \
        -e 's#<attr name="android:lStar"/>#<attr format="float" name="android_lStar"/>#g' \
        -e 's# android:lStar="[^"]*"##g' {} +
      res+=(-S "$x/res")
      pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$x/AndroidManifest.xml" | head -1)")
    fi
  done
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
  -J "$T/generated-sources/r" -F "$T/resources.apk"
# Drops the javadoc, a quarter of R.java's size.
find "$T/generated-sources/r" -name R.java -exec sed -i -e '/^ *\/\*\*.*\*\/ *$/d' -e '/^ *\/\*\*/,/\*\//d' {} +
for f in $(find src/main/aidl -name '*.aidl'); do
  aidl --lang=java -o "$T/generated-sources/aidl" -I src/main/aidl "$f"
done
cat > "$T/generated-sources/r/com/dorritix/deviceagent/BuildConfig.java" <<'JAVA'
package com.dorritix.deviceagent;

public final class BuildConfig {
    public static final boolean DEBUG = false;
}
JAVA
