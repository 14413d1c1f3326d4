#!/usr/bin/env bash
# Builds the generated apps' template (template/src/main) with aapt2 into assets of the generator:
#   template_app.apk                the binary template the APK builder patches
#   template_resources.arsc         its resource table (TemplateResourceIds reads ids by name)
#   template_bundle/base/...        the proto resources (resources.pb + res/) the App Bundle builder copies
# Called by tools/android-res.sh; the output dir is passed to aapt as an extra asset folder.
set -euo pipefail
base=$(cd "${1:-.}" && pwd); out=${2:-$base/target/template-assets}
src=$base/template/src/main
fw=${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
command -v aapt2 >/dev/null && command -v unzip >/dev/null || { echo "need: apt-get install -y aapt unzip" >&2; exit 1; }
work=$base/target/template-build
rm -rf "$out" "$work"; mkdir -p "$out/template_bundle/base" "$work/proto"
aapt2 compile --dir "$src/res" -o "$work/res.zip"
link=(-I "$fw" --manifest "$src/AndroidManifest.xml" -A "$src/assets" --min-sdk-version 24 --target-sdk-version 35 --auto-add-overlay)
aapt2 link "${link[@]}" -o "$out/template_app.apk" "$work/res.zip"
aapt2 link "${link[@]}" --proto-format -o "$work/template_proto.apk" "$work/res.zip"
unzip -q -p "$out/template_app.apk" resources.arsc > "$out/template_resources.arsc"
unzip -q -o "$work/template_proto.apk" 'resources.pb' 'res/*' -d "$work/proto"
mv "$work/proto/resources.pb" "$out/template_bundle/base/resources.pb"
mv "$work/proto/res" "$out/template_bundle/base/res"
echo "template-snapshot.sh: $out"
