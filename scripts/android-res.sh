#!/usr/bin/env bash
# Run by Maven (exec-maven-plugin, phase generate-sources) right after
# maven-dependency-plugin copy-dependencies has put every AAR dependency
# (transitive and test ones too) into target/aar-files.
#  1. unpacks each AAR into target/aars/NAME and its classes.jar (and libs/*.jar)
#     into target/classes, which is on both the compile and the test class path;
#  2. runs Debian's aapt over res/ plus every AAR's res/: R.java for the app, for
#     every AAR package and for the extra packages -> target/generated-sources/r,
#     and the binary resources apk -> target/resources.ap_;
#  3. writes target/test-classes/com/android/tools/test_config.properties, which
#     tells Robolectric (binary resources mode) where manifest and apk are;
#  4. turns the billing interface (src/main/aidl) into Java with Debian's aidl
#     -> target/generated-sources/aidl.
# Needs: apt-get install aapt android-framework-res aidl (and unzip, else the JDK's jar is used).
set -euo pipefail
base=$(cd "$(dirname "$0")/.." && pwd)
t="$base/target"
main="$base/src/main"
framework=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
extra="com.androidadvance.topsnackbar"
# androidx 1.0.0 AARs (brought by play-services/firebase 17+) repeat support 28.0.0's
# resources with clashing <attr> formats, so aapt fails ("already defined with
# incompatible format"). Their res/ stays out; their R classes are still generated
# (--extra-packages) and point at the support library's resources of the same names.
skip_res=${SKIP_RES:-'^androidx\.'}

command -v aapt >/dev/null || { echo "aapt missing: apt-get install aapt android-framework-res" >&2; exit 1; }
[ -f "$framework" ] || { echo "$framework missing: apt-get install android-framework-res" >&2; exit 1; }

unpack() { # zip dest
  if command -v unzip >/dev/null; then unzip -qo "$1" -d "$2"; else (cd "$2" && jar xf "$1"); fi
}

rm -rf "$t/aars" "$t/generated-sources/r" "$t/generated-sources/aidl"
mkdir -p "$t/aars" "$t/classes" "$t/generated-sources/r" "$t/generated-sources/aidl" "$t/test-classes/com/android/tools"
shopt -s nullglob
res=()
pkgs=()
for aar in "$t"/aar-files/*.aar; do
  d="$t/aars/$(basename "$aar" .aar)"
  mkdir -p "$d"
  unpack "$aar" "$d"
  for j in "$d/classes.jar" "$d"/libs/*.jar; do
    [ -f "$j" ] && unpack "$j" "$t/classes"
  done
  if [ -d "$d/res" ] && ! basename "$d" | grep -Eq "$skip_res"; then res+=(-S "$d/res"); fi
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n1)
  [ -n "$p" ] && pkgs+=("$p")
done
rm -f "$t/classes/META-INF/MANIFEST.MF"

aapt package -f -m --auto-add-overlay \
  -M "$main/AndroidManifest.xml" \
  -S "$main/res" "${res[@]}" \
  -I "$framework" \
  -J "$t/generated-sources/r" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}"):$extra" \
  -F "$t/resources.ap_"

cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$main/AndroidManifest.xml
android_resource_apk=$t/resources.ap_
android_custom_package=com.lanlalix.harbingers.gp
PROPS

# android.os.Bundle is a parcelable of the framework: declare it for aidl's import.
echo "parcelable android.os.Bundle;" > "$t/framework.aidl"
find "$main/aidl" -name '*.aidl' -print0 | xargs -0 -r aidl -p"$t/framework.aidl" -I "$main/aidl" -o "$t/generated-sources/aidl"
