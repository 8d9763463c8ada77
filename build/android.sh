#!/usr/bin/env bash
# Run by Maven (generate-sources) after the AAR libraries are copied to target/deps: puts their
# classes on the class path, and builds the resources with Debian's aapt: R.java for the app and
# each library with resources, and the resource package that Robolectric loads.
set -euo pipefail
t=target
rm -rf $t/aar $t/generated-sources/r
mkdir -p $t/aar $t/classes $t/generated-sources/r $t/test-classes/com/android/tools
unpack() { unzip -qo "$1" -d $t/classes; }

for f in $t/deps/*; do
    case $f in
        *.jar) unpack "$f" ;;
        *.aar)
            d=$t/aar/$(basename "$f" .aar)
            unzip -qo "$f" -d "$d"
            for j in "$d"/classes.jar "$d"/libs/*.jar; do
                if [ -f "$j" ]; then unpack "$j"; fi
            done ;;
    esac
done

# aapt 1 (Android 10) reads no API 31+ resources, nor a few newer spellings
rm -rf $t/aar/*/res/*-v3?
find $t/aar/*/res -path '*/values*' -name '*.xml' -exec sed -i -E \
    -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
    -e 's#(<attr name="android:[^"]*") format="[^"]*"#\1#g' -e 's#<attr format="[^"]*" (name="android:)#<attr \1#g' \
    -e 's#<attr name="android:lStar"\s*/>#<attr name="android_lStar" format="float"/>#g' \
    -e 's#<dimen name="([^"]*)">([^<]*%)</dimen>#<item type="dimen" format="fraction" name="\1">\2</item>#g' {} +
find $t/aar/*/res -name '*.xml' -not -path '*/values*' -exec sed -i 's#"@id/#"@+id/#g' {} +

resources=() packages=()
for d in $t/aar/*; do
    if [ -d "$d/res" ]; then resources+=(-S "$d/res"); fi
    if [ -s "$d/R.txt" ]; then
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
    fi
done
extra=$(IFS=:; echo "${packages[*]}")

aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M src/main/AndroidManifest.xml -I /usr/share/android-framework-res/framework-res.apk \
    -S src/main/res "${resources[@]}" --extra-packages "$extra" -A src/main/assets \
    -J $t/generated-sources/r -F $t/resources.ap_

cat > $t/test-classes/com/android/tools/test_config.properties <<END
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/resources.ap_
android_custom_package=com.daltarel.app
END
