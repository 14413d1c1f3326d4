#!/usr/bin/env bash
# Called by the pom in generate-sources, after target/aar/{main,test}/*.aar were copied.
set -euo pipefail
base=$(cd "${1:-.}" && pwd); out=$base/target
manifest=$base/src/main/AndroidManifest.xml
app_pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$manifest" | head -1)
ex=$out/aar-exploded; gen=$out/generated-sources/aapt; and=$out/android
fw=${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
command -v aapt >/dev/null && command -v unzip >/dev/null && [ -f "$fw" ] ||
  { echo "need: apt-get install -y aapt android-framework-res unzip" >&2; exit 1; }
rm -rf "$ex" "$gen" "$and"
mkdir -p "$ex" "$gen" "$and/stub/res/values" "$out/classes" "$out/test-classes/com/android/tools"

# 1. AAR classes.jar + libs/*.jar -> target/classes (main) or target/test-classes (test)
res_args=() pkgs=()
for scope in main test; do
  [ $scope = main ] && classes=$out/classes || classes=$out/test-classes
  for aar in "$out/aar/$scope"/*.aar; do
    [ -e "$aar" ] || continue
    d=$ex/$(basename "$aar" .aar)
    unzip -q -o "$aar" -d "$d"
    for jar in "$d/classes.jar" "$d"/libs/*.jar; do
      if [ -f "$jar" ]; then unzip -q -o "$jar" -d "$classes"; fi
    done
    rm -f "$classes/module-info.class" "$classes/META-INF/MANIFEST.MF"
    [ $scope = main ] || continue
    if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
      # aapt1 rejects the <id name="x"/> shorthand ("Found tag id where item is expected")
      find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i -E 's#<id( [^>]*)/>#<item type="id"\1/>#g' {} +
      # nor a format on android: attrs inside a styleable (constraintlayout), nor <macro> (material
      # 1.9): each @macro/x reference is replaced by the macro's value
      find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i -E 's#<attr format="[a-z|]*" name="android:#<attr name="android:#g' {} +
      find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i -E 's#<dimen name="([^"]+)">([0-9.]+%)</dimen>#<item type="dimen" format="fraction" name="\1">\2</item>#g' {} +
      python3 "$base/tools/inline-macros.py" "$d/res"
      # aapt1 wants @+id for a forward reference; framework-res (API 29) lacks the API 31
      # system palette that the *-v31 dynamic colours name
      find "$d/res" -path '*/layout*' -name '*.xml' -exec sed -i -E 's#"@id/#"@+id/#g' {} +
      rm -rf "$d"/res/*-v31
      res_args+=(-S "$d/res")
    fi
    # library code reads its own R class: generate one per AAR that has symbols
    if [ -s "$d/R.txt" ]; then pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"); fi
  done
done

# 2. framework-res.apk is API 29. A stub "android" package adds newer attrs at their real ids
#    (javap -constants -cp android-all-*.jar 'android.R$attr' | grep NAME).
echo '<manifest package="android"/>' > "$and/stub/AndroidManifest.xml"
cat > "$and/stub/res/values/attrs.xml" <<'XML'
<resources>
  <attr name="lStar" format="float"/> <public type="attr" name="lStar" id="0x01010647"/>
</resources>
XML
aapt package -f -x -M "$and/stub/AndroidManifest.xml" -S "$and/stub/res" -F "$and/android-stub.apk"

# 3. app res first (with aapt1 the first -S wins), then the AARs'
# the generated apps' template (template/src/main), built into extra assets
bash "$base/tools/template-snapshot.sh" "$base" "$out/template-assets"
asset_args=(); [ -d "$base/src/main/assets" ] && asset_args=(-A "$base/src/main/assets")
asset_args+=(-A "$out/template-assets")
pkgs+=(app.core)  # the code imports both com.dorletec.generator.R and app.core.R
extra=$(IFS=:; echo "${pkgs[*]}")
if ! aapt package -f -m --auto-add-overlay -M "$manifest" -S "$base/src/main/res" "${res_args[@]}" \
     "${asset_args[@]}" -I "$fw" -I "$and/android-stub.apk" -J "$gen" -F "$and/resources.ap_" \
     ${extra:+--extra-packages "$extra"} > "$and/aapt.log" 2>&1; then
  grep -v '^ResourceType W' "$and/aapt.log" >&2; exit 1
fi
grep -v '^ResourceType W' "$and/aapt.log" || true  # the stub's "entryCount" warnings are harmless

# 4. Robolectric 4.18.1 reads exactly these three keys (DefaultManifestFactory)
cat > "$out/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$manifest
android_resource_apk=$and/resources.ap_
android_custom_package=$app_pkg
PROPS
echo "android-res.sh: R for $app_pkg + ${#pkgs[@]} AAR packages, $and/resources.ap_"
