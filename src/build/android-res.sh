#!/bin/bash
# Unpacks the AAR dependencies (classes onto the classpath, res into the one aapt call) and runs aapt,
# which writes R.java for the app and its library packages and the resource apk that Robolectric loads.
# Usage: android-res.sh <build dir> <framework-res.apk>
set -e
out="$1"; fw="$2"
cd "$(dirname "$0")/../.."
mkdir -p "$out/classes" "$out/test-classes" "$out/aar/x" "$out/aapt"
resargs=(); pkgs=()
for aar in "$out"/aar/main/*.aar "$out"/aar/test/*.aar; do
  [ -f "$aar" ] || continue
  name=$(basename "$aar" .aar); x="$out/aar/x/$name"
  dest="$out/classes"; case "$aar" in "$out"/aar/test/*) dest="$out/test-classes";; esac
  if [ ! -d "$x" ]; then
    mkdir -p "$x"; (cd "$x" && unzip -qo "$aar" 'classes.jar' 'res/*' 'AndroidManifest.xml' 'R.txt' 2>/dev/null || true)
    if [ -d "$x/res" ]; then
      find "$x/res" -name '*.xml' -path '*/values*' -exec sed -i -E \
        -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' -e '/<attr name="android:lStar"/d' {} +
    fi
  fi
  [ -f "$x/classes.jar" ] && (cd "$dest" && unzip -qo "$x/classes.jar" && rm -f META-INF/MANIFEST.MF)
  case "$aar" in "$out"/aar/test/*) continue;; esac
  if [ -d "$x/res" ] && [ -s "$x/R.txt" ]; then
    resargs+=(-S "$x/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$x/AndroidManifest.xml" | head -1)")
  fi
done
extra="com.norletor.kappiq.ui:com.norletor.sharedlobby:com.norletor.board.commonui:com.norletor.bindings"
for p in "${pkgs[@]}"; do extra="$extra:$p"; done
rm -rf "$out/generated-sources/aapt"; mkdir -p "$out/generated-sources/aapt"
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml \
  -S src/main/res "${resargs[@]}" -I "$fw" \
  -J "$out/generated-sources/aapt" -F "$out/aapt/resources.ap_" --extra-packages "$extra"
# core's ColorStateList inflater reads android:lStar, an attribute framework-29 aapt doesn't know
for r in $(grep -l 'int\[\] ColorStateListItem' -r "$out/generated-sources/aapt"); do
  idx=$(sed -n 's/.*int ColorStateListItem_lStar *= *\([0-9]*\);.*/\1/p' "$r" | head -1)
  [ -n "$idx" ] && ! grep -q ColorStateListItem_android_lStar "$r" && \
    sed -i "s/\(public static final int ColorStateListItem_lStar *= *[0-9]*;\)/\1 public static final int ColorStateListItem_android_lStar = $idx;/" "$r"
done
exit 0
