#!/usr/bin/env bash
# Called by Maven (generate-sources) after it copied the AARs to target/aar/{main,test}.
# Unpacks their classes, copies Blockly next to the page, and packs the app's and the
# libraries' resources and the assets with Debian's aapt into target/resources.ap_,
# the resource APK that Robolectric loads; the libraries' R classes go to target/generated-sources/r.
set -euo pipefail
T=target
[ -d node_modules/blockly ] || npm ci --no-audit --no-fund
rm -rf $T/assets $T/generated-sources/r
mkdir -p $T/assets/blockly/msg $T/classes $T/test-classes $T/generated-sources/r
cp -r src/main/assets/. $T/assets/
B=node_modules/blockly
cp $B/blockly_compressed.js $B/blocks_compressed.js $B/javascript_compressed.js $T/assets/blockly/
cp $B/msg/*.js $T/assets/blockly/msg/
cp -r $B/media $T/assets/blockly/

RES=() PACKAGES=()
for kind in main test; do
  for aar in $T/aar/$kind/*.aar; do
    [ -e "$aar" ] || continue
    dir=${aar%.aar}
    rm -rf "$dir" && mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
    classes=$T/classes; [ $kind = test ] && classes=$T/test-classes
    [ -f "$dir/classes.jar" ] && unzip -qqo "$dir/classes.jar" -d $classes -x 'META-INF/*'
    if [ $kind = main ] && [ -n "$(ls -A "$dir/res" 2>/dev/null)" ]; then
      # aapt 1 knows no <id name=".."/> in values files.
      find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
      RES+=(-S "$dir/res")
      PACKAGES+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
  done
done

EXTRA=$(IFS=:; echo "${PACKAGES[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${RES[@]}" \
  --extra-packages "$EXTRA" -A $T/assets -I /usr/share/android-framework-res/framework-res.apk \
  -F $T/resources.ap_ -J $T/generated-sources/r
# The app's own R is src/main/java/com/evvemex/telloblocks/R.java.
rm $T/generated-sources/r/com/evvemex/telloblocks/R.java
