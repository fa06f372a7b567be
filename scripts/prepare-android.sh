#!/usr/bin/env bash
# Does for Maven what Android's Gradle plugin does: one jar of the libraries' classes (target/android-libs.jar),
# R and the binary resources made by Debian's aapt v1 over the app's and the AARs' res, and the file that
# tells Robolectric where the resources, manifest and assets are.
set -euo pipefail
cd "$(dirname "$0")/.."
t=$PWD/target
rm -rf "$t/aar" "$t/lib-classes"
mkdir -p "$t/aar" "$t/lib-classes" "$t/generated-sources/r" "$t/test-classes/com/android/tools"
res=(-S src/main/res)
pkgs=()
for f in "$t"/android-libs/*; do
	case $f in
	*.aar)
		d=$t/aar/$(basename "$f" .aar)
		unzip -qo "$f" -d "$d"
		for j in "$d"/classes.jar "$d"/libs/*.jar; do
			[ -f "$j" ] && unzip -qo "$j" -d "$t/lib-classes"
		done
		pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
		[ -d "$d/res" ] || continue
		# aapt v1 refuses three forms that newer tools write
		find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
			-e 's/<id name="([^"]*)"\s*\/>/<item type="id" name="\1"\/>/g' \
			-e 's/<attr format="[^"]*" name="(android:[^"]*)"/<attr name="\1"/g' {} +
		find "$d/res" -path '*/layout*' -name '*.xml' -exec sed -i 's/"@id\//"@+id\//g' {} +
		res+=(-S "$d/res");;
	*.jar)
		unzip -qo "$f" -d "$t/lib-classes";;
	esac
done
# The cropper's AppBaseTheme would replace the app's (QMUI-based) one on newer APIs
rm -rf "$t"/aar/cropper-*/res/values-v1[14]
rm -rf "$t/lib-classes/META-INF"
(cd "$t/lib-classes" && jar cf "$t/android-libs.jar" .)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" -A src/main/assets \
	-I /usr/share/android-framework-res/framework-res.apk -J "$t/generated-sources/r" \
	--extra-packages "$(IFS=:; echo "${pkgs[*]}")" -F "$t/resources.ap_"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<END
android_resource_apk=$t/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/src/main/assets
android_custom_package=com.solvivel.strawberry.video
END
