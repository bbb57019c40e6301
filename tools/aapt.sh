#!/usr/bin/env bash
# Android resources for a plain Maven build; pom.xml runs it in phase generate-sources:
#   bash tools/aapt.sh <project.build.directory>
# In : <target>/aar/*.aar (copied by maven-dependency-plugin), src/main/AndroidManifest.xml, src/main/res
# Out: <target>/classes                 classes.jar + libs/*.jar of every AAR (Maven puts no AAR on a class path)
#      <target>/generated-sources/aapt  R.java of the app package and of every library package whose code uses its R
#      <target>/resources.ap_           compiled resources (what Robolectric loads)
#      <target>/test-classes/com/android/tools/test_config.properties   (tells Robolectric where they are)
# Needs Debian's packages aapt, android-framework-res (Android 10, API 29) and unzip.
set -euo pipefail
target=$1
exec 9>/tmp/decodiary-aapt.lock; flock 9   # one run at a time
aar=$target/aar
manifest=src/main/AndroidManifest.xml
framework=/usr/share/android-framework-res/framework-res.apk
app_package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$manifest" | head -1)

# nothing to do when no input changed since the last run (keeps R.java, so javac need not recompile)
out=$target/resources.ap_
if [ -f "$out" ] && [ -f "$target/classes/.aar-classes" ] \
   && [ -f "$target/test-classes/com/android/tools/test_config.properties" ] && [ -z "$(find \
     pom.xml "$0" "$manifest" src/main/res "$aar"/*.aar $( [ -d src/main/assets ] && echo src/main/assets ) \
     -newer "$out" -print -quit)" ]; then
  echo "aapt: $out is up to date"; exit 0
fi

res_dirs=() extra_packages=()
for f in "$aar"/*.aar; do
  d=${f%.aar}
  rm -rf "$d" && unzip -qo "$f" -d "$d"
  for jar in "$d"/classes.jar "$d"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -qo "$jar" -d "$target/aar-classes"; fi
  done
  if [ -d "$d/res" ]; then res_dirs+=(-S "$d/res"); fi
  # an R class for this library's package if its code uses one, unless src/main/java keeps its own
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  uses_r=0
  if [ -f "$d/classes.jar" ]; then uses_r=$(unzip -p "$d/classes.jar" | grep -ac "${pkg//.//}/R\\$" || true); fi
  if [ "$uses_r" -gt 0 ] && [ ! -f "src/main/java/${pkg//.//}/R.java" ]; then extra_packages+=("$pkg"); fi
done
mkdir -p "$target/classes" && cp -a "$target/aar-classes/." "$target/classes/"
touch "$target/classes/.aar-classes"

# aapt v1 rejects some aapt2-era syntax found in AAR resources: rewrite it
rm -rf "$aar"/*/res/*-v31     # these use API 31 framework resources (@android:color/system_*) missing from API 29
sed -i -E \
  -e 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' \
  -e 's#<attr format="[^"]*" name="android:#<attr name="android:#g' \
  -e 's#<dimen name="([^"]+)">([^<]*%)</dimen>#<item name="\1" type="dimen">\2</item>#g' \
  "$aar"/*/res/values*/*.xml
find "$aar"/*/res -name '*.xml' -exec sed -i 's#"@id/#"@+id/#g' {} +
# <macro name="N">?attr/x</macro> (material >= 1.8): replace each @macro/N by its value, drop the macros
for values in $(grep -l '<macro ' "$aar"/*/res/values/values.xml || true); do
  res=$(dirname "$(dirname "$values")")
  sed -n -E 's#.*<macro name="([^"]+)">([^<]*)</macro>.*#s,@macro/\1([^A-Za-z0-9_.]|$),\2\\1,g#p' "$values" > "$res/macros.sed"
  sed -i -E '/<macro name=/d' "$values"
  { grep -rl '@macro/' "$res" --include='*.xml' || true; } | xargs -r sed -i -E -f "$res/macros.sed"
  rm "$res/macros.sed"
done

# androidx.core >= 1.7 declares android:attr/lStar (API 31) in styleable ColorStateListItem:
# a stub 'android' package holding just that attr, with its real id, is given to aapt as a second -I
stub=$target/lstar-stub
mkdir -p "$stub/res/values"
echo '<manifest package="android"/>' > "$stub/AndroidManifest.xml"
cat > "$stub/res/values/lstar.xml" <<'XML'
<resources>
    <attr name="lStar" format="float"/>
    <public type="attr" name="lStar" id="0x01010647"/>
</resources>
XML
aapt package -f -x -M "$stub/AndroidManifest.xml" -S "$stub/res" -I "$framework" -F "$stub.apk" 2>&1 \
  | { grep -v '^ResourceType W' || true; } >&2   # warnings about the two 'android' packages

# app resources first, then every library's as an overlay
assets=()
if [ -d src/main/assets ]; then assets=(-A src/main/assets); fi
mkdir -p "$target/generated-sources/aapt"
extra=$(IFS=:; echo "${extra_packages[*]}")
aapt package -f -m --auto-add-overlay --min-sdk-version 21 --target-sdk-version 34 \
  -M "$manifest" -S src/main/res "${res_dirs[@]}" "${assets[@]}" \
  -I "$framework" -I "$stub.apk" --extra-packages "$extra" \
  -J "$target/generated-sources/aapt" -F "$out" 2>&1 \
  | { grep -v -e '^ResourceType W' -e '^nothing matches overlay file' || true; } >&2

mkdir -p "$target/test-classes/com/android/tools"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/$manifest
android_resource_apk=$out
android_custom_package=$app_package
PROPS
