#!/usr/bin/env bash
# Unpacks the support AARs onto the class path and links the app's resources with Debian's aapt:
# R classes into $2, the resource package for Robolectric into $1/resources.ap_.
set -eu
target=$1
rdir=$2
base=$(cd "$(dirname "$0")/.." && pwd)
app_packages="fox.core:fox.app.ext:fox.core.ext.image"

unpack() { # folder of AARs, classes folder
  local res="" packages=""
  for aar in "$target/aars/$1"/*.aar; do
    [ -e "$aar" ] || continue
    local dir="$target/aars/unpacked/$(basename "$aar" .aar)"
    rm -rf "$dir" && mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
    for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
      [ -e "$jar" ] && unzip -qo "$jar" -d "$2" -x 'META-INF/*'
    done
    if [ -s "$dir/R.txt" ]; then
      [ -d "$dir/res" ] && res="$res -S $dir/res"
      packages="$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)"
    fi
  done
  echo "$res|$packages"
}

mkdir -p "$target/classes" "$target/test-aar-classes" "$target/test-classes/com/android/tools" "$rdir"
unpack test "$target/test-aar-classes" > /dev/null
main=$(unpack main "$target/classes")
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" \
  -S "$base/src/main/res" ${main%%|*} -A "$base/src/main/assets" \
  -I /usr/share/android-framework-res/framework-res.apk -J "$rdir" \
  --extra-packages "$app_packages${main#*|}" -F "$target/resources.ap_"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=fox.app
PROPS
