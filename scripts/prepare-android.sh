#!/usr/bin/env bash
# Does for Maven what Android's Gradle plugin does.
#   libs:      (android-libs module) unpacks the AARs and jars: their classes become the module's own,
#              their res is made readable to aapt v1.
#   resources: (app) R and the binary resources made by Debian's aapt over the app's and the AARs' res,
#              and the file that tells Robolectric where the resources, manifest and assets are.
set -euo pipefail
cd "$(dirname "$0")/.."
libs=$PWD/android-libs/target
t=$PWD/target
if [ "$1" = libs ]; then
	rm -rf "$libs/aar" "$libs/classes"
	mkdir -p "$libs/aar" "$libs/classes"
	for f in "$libs"/libs/*; do
		case $f in
		*.aar)
			d=$libs/aar/$(basename "$f" .aar)
			unzip -qo "$f" -d "$d"
			for j in "$d"/classes.jar "$d"/libs/*.jar; do
				[ -f "$j" ] && unzip -qo "$j" -d "$libs/classes"
			done
			[ -d "$d/res" ] || continue
			# aapt v1 refuses three forms that newer tools write
			find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
				-e 's/<id name="([^"]*)"\s*\/>/<item type="id" name="\1"\/>/g' \
				-e 's/<attr format="[^"]*" name="(android:[^"]*)"/<attr name="\1"/g' {} +
			find "$d/res" -path '*/layout*' -name '*.xml' -exec sed -i 's/"@id\//"@+id\//g' {} +;;
		*.jar)
			unzip -qo "$f" -d "$libs/classes";;
		esac
	done
	rm -rf "$libs/classes/META-INF"
	# The cropper's AppBaseTheme would replace the app's (QMUI-based) one on newer APIs
	rm -rf "$libs"/aar/cropper-*/res/values-v1[14]
	exit 0
fi
res=(-S src/main/res)
pkgs=()
for d in "$libs"/aar/*; do
	pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
	[ -d "$d/res" ] && res+=(-S "$d/res")
done
mkdir -p "$t/generated-sources/r" "$t/test-classes/com/android/tools"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" -A src/main/assets \
	-I /usr/share/android-framework-res/framework-res.apk -J "$t/generated-sources/r" \
	--extra-packages "$(IFS=:; echo "${pkgs[*]}")" -F "$t/resources.ap_"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<END
android_resource_apk=$t/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/src/main/assets
android_custom_package=com.solvivel.strawberry.video
END
