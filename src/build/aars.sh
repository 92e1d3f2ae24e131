#!/bin/bash
# Called by pom.xml: unpacks the AAR libraries that Maven copied to target/aar (their classes go
# to the class path), then packs the app's resources with theirs into target/resources.apk and
# writes the R classes of the app and of each library package with aapt.
set -e
aars=$1; framework=$2; out=$3; classes=$4; testClasses=$5
mkdir -p "$classes" "$testClasses"
dirs=(); pkgs=()
for f in "$aars"/*.aar "$aars"/test/*.aar; do
  d=${f%.aar}
  rm -rf "$d"; mkdir -p "$d"
  unzip -q -o "$f" classes.jar AndroidManifest.xml 'res/*' -d "$d" 2>/dev/null || true
  [ -f "$d/classes.jar" ] && unzip -q -o "$d/classes.jar" -d "$([ "${f%/test/*}" != "$f" ] && echo "$testClasses" || echo "$classes")"
  [ -d "$d/res" ] || continue
  # aapt takes ids as <item type="id">, not as the newer <id> tag, and its framework (API 29) lacks lStar
  find "$d/res" -name '*.xml' -path '*values*' \
    -exec sed -i -e 's/<id name=/<item type="id" name=/g' -e '/<attr name="android:lStar"\/>/d' {} +
  dirs+=(-S "$d/res")
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
mkdir -p "$out/generated-sources/r"
aapt package -f -m --auto-add-overlay --no-version-vectors -J "$out/generated-sources/r" \
  -M src/main/AndroidManifest.xml -S src/main/res "${dirs[@]}" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -I "$framework" -F "$out/resources.apk"
