#!/bin/bash
# Run by Maven (antrun, generate-sources) from ${basedir}. Needs: aapt, android-framework-res, the JDK's jar.
# target/aar/*.aar -> target/aar/<name>/{classes.jar,libs,res,AndroidManifest.xml}
# then aapt: app res + every AAR's res -> R.java (app + every AAR package) and target/app.ap_
set -euo pipefail
T=target; A=$T/aar; GEN=$T/generated-sources/r
rm -rf "$GEN"; mkdir -p "$GEN"
S=(-S src/main/res); P=()
for f in "$A"/*.aar; do
  d=${f%.aar}; rm -rf "$d"; mkdir -p "$d"
  (cd "$d" && jar xf "../$(basename "$f")" classes.jar libs res AndroidManifest.xml)
  if [ -d "$d/res" ]; then S+=(-S "$d/res")
    # make aapt2-era AAR values digestible for Debian's aapt 1 (Android 10)
    find "$d/res" -path '*/values*/*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
      -e 's#<attr format="[^"]*" name="android:#<attr name="android:#g' \
      -e 's#<attr name="android:lStar"\s*/>#<attr name="android_lStar" format="float"/>#g' {} +
  fi
  P+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
EXTRA=$(printf '%s\n' "${P[@]}" | grep . | sort -u | paste -sd:)
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml "${S[@]}" -A src/main/assets \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J "$GEN" --extra-packages "$EXTRA" -F "$T/app.ap_"
