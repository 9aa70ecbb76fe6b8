#!/usr/bin/env bash
# Does for Maven what the Android build would: puts the classes of every AAR on the class paths
# (main AARs in target/classes, test-only ones in target/test-classes), links the app's and the
# libraries' resources with Debian's aapt into one package with every library's R class, and points
# Robolectric at that package. Called by pom.xml after dependency:copy-dependencies.
set -euo pipefail
cd "$(dirname "$0")/.."
target=target
work=$target/android
rm -rf "$work"
mkdir -p "$work/res/values" "$work/gen" "$work/aar" "$target/classes" "$target/test-classes/com/android/tools"

# aapt1 reads no API 31 attribute: androidx.core's android:lStar becomes this app attribute.
cat > "$work/res/values/lstar.xml" <<'XML'
<resources><attr name="android_lStar" format="float" /></resources>
XML

res_dirs=(-S src/main/res -S "$work/res")
packages=()
for scope in compile runtime test; do
  out=$target/classes
  [ "$scope" = test ] && out=$target/test-classes
  for aar in "$target/aar/$scope"/*.aar; do
    [ -e "$aar" ] || continue
    dir=$work/aar/$(basename "$aar" .aar)
    unzip -q -o "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [ -e "$jar" ] && unzip -q -o "$jar" -d "$out"
    done
    [ "$scope" = test ] && continue
    [ -n "$(ls -A "$dir/res" 2>/dev/null)" ] || continue
    find "$dir/res" -path '*/values*/*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]+)"[[:space:]]*/>#<item name="\1" type="id"/>#g' \
      -e 's#<attr name="android:lStar"[[:space:]]*/>#<attr name="android_lStar"/>#g' {} +
    res_dirs+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  done
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk "${res_dirs[@]}" \
  --extra-packages "$extra" -J "$work/gen" -F "$work/app.apk"
# The app's own R class is src/main/java/uk/dordelor/app/R.java.
rm "$work/gen/uk/dordelor/app/R.java"

echo "android_resource_apk=$(pwd)/$work/app.apk" \
  > "$target/test-classes/com/android/tools/test_config.properties"
