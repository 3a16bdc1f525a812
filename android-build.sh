#!/usr/bin/env bash
# The Android part of the build, run by Maven before javac: unpacks the aars' classes, puts pdf.js
# beside the viewer page in the assets, and makes R and the resource apk with aapt.
set -euo pipefail
t=target
rm -rf $t/aar-x $t/aar-test-classes $t/assets $t/generated-sources/r
mkdir -p $t/aar-x $t/classes $t/test-classes/com/android/tools $t/generated-sources/r
res=() packages=()
for aar in $t/aar/*.aar; do
    x=$t/aar-x/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$x"
    case $(basename "$aar") in
        androidx.*) out=$t/aar-test-classes ;;   # Robolectric's own test aars
        *) out=$t/classes
           [ -d "$x/res" ] && res+=(-S "$x/res")
           packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$x/AndroidManifest.xml")") ;;
    esac
    unzip -qo "$x/classes.jar" -d $out
done
cp -r src/main/assets $t/assets
unzip -qjo $t/pdfjs-dist.jar '*/build/pdf.min.js' '*/build/pdf.worker.min.js' -d $t/assets/pdfviewer
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -A $t/assets -I /usr/share/android-framework-res/framework-res.apk -J $t/generated-sources/r \
    -F $t/resources.ap_ --extra-packages "$(IFS=:; echo "${packages[*]}")"
cat > $t/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/$t/assets
android_resource_apk=$PWD/$t/resources.ap_
android_custom_package=com.cytaria.pdfreader
PROPS
