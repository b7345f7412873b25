#!/bin/bash
# Starts the Eclipse IDE workbench with the plug-in com.zenriza.environment and the designer host
# stand-in (stubs/), from the bundles that `mvn verify` (or `mvn package`) copied to target/runtime.
# Usage: eclipse.sh WORKSPACE [EXTRA_BUNDLE_JAR_OR_FOLDER...]   (extra bundles: the tests')
set -e
here=$(cd "$(dirname "$0")" && pwd)
[ -n "$1" ] || { echo "usage: $0 WORKSPACE [EXTRA_BUNDLE_JAR_OR_FOLDER...]" >&2; exit 2; }
ws=$(realpath -m "$1"); shift
rt=$here/target/runtime
[ -d "$rt/plugins" ] || { echo "no $rt/plugins: run mvn package first" >&2; exit 2; }
java_home=${JAVA_HOME:-$(ls -d /usr/lib/jvm/temurin-25* | head -1)}

# A manifest from lines of "Header: value", long lines folded at 72 bytes.
manifest() {
	mkdir -p "$1/META-INF"
	printf 'Manifest-Version: 1.0\nBundle-ManifestVersion: 2\n%s\n' "$2" |
		awk '{ s = $0; print substr(s, 1, 70); s = substr(s, 71); while (length(s) > 0) { print " " substr(s, 1, 69); s = substr(s, 70) } }' > "$1/META-INF/MANIFEST.MF"
}
packages() { for j in "$@"; do unzip -Z1 "$j" | grep '\.class$' | sed 's#/[^/]*$##'; done | sort -u | tr / . | paste -sd, -; }

# Folder bundles for the plain jars that the e4 CSS bundles need.
rm -rf "$rt/bundles"; mkdir -p "$rt/bundles"
sac=$rt/bundles/org.w3c.css.sac
mkdir -p "$sac" && cp "$rt"/plugins/xml-apis-ext-*.jar "$sac/xml-apis-ext.jar"
manifest "$sac" "Bundle-SymbolicName: org.w3c.css.sac
Bundle-Version: 1.3.4
Bundle-ClassPath: xml-apis-ext.jar
Export-Package: org.w3c.css.sac;version=\"1.3.0\",org.w3c.css.sac.helpers;version=\"1.3.0\""
batik=$rt/bundles/org.apache.batik.css
mkdir -p "$batik"
for n in batik-css batik-util batik-i18n batik-constants batik-shared-resources xmlgraphics-commons; do
	cp "$rt"/plugins/$n-[0-9]*.jar "$batik/$n.jar"
done
manifest "$batik" "Bundle-SymbolicName: org.apache.batik.css
Bundle-Version: 1.19.0
Bundle-ClassPath: $(cd "$batik" && ls *.jar | paste -sd, -)
Export-Package: $(packages "$batik"/*.jar)
Import-Package: org.w3c.css.sac;version=\"1.3.0\",org.w3c.css.sac.helpers;version=\"1.3.0\""

# Blank placeholders for the icons that the designer's editor bundles would provide.
for icon in com.zenriza.md.ui.editor/icons/full/obj16/MdModelFile.gif \
		com.zenriza.tech.editor/icons/full/obj16/Tech16x16.png \
		com.zenriza.gmf.process.editor/icons/full/obj16/ProcModelFile.png \
		com.zenriza.ui.conf.editor/icons/full/obj16/TpcModelFile.png; do
	b=${icon%%/*}
	mkdir -p "$rt/bundles/$(dirname "$icon")"
	cp "$here/src/main/resources/icons/full/19.png" "$rt/bundles/$icon"
	manifest "$rt/bundles/$b" "Bundle-SymbolicName: $b
Bundle-Version: 1.0.0"
done

bundles=()
add() {
	local name
	name=$(unzip -p "$1" META-INF/MANIFEST.MF 2>/dev/null | tr -d '\r' | sed -n 's/^Bundle-SymbolicName: *\([^;]*\).*/\1/p')
	case "$name" in
		"" | org.eclipse.osgi | org.eclipse.equinox.launcher) ;;
		org.apache.felix.scr | org.apache.aries.spifly.dynamic.bundle | org.eclipse.equinox.common | org.eclipse.equinox.event)
			bundles+=("reference:file:$1@2:start") ;;
		org.eclipse.core.runtime | designer.host.stub)
			bundles+=("reference:file:$1@4:start") ;;
		*) bundles+=("reference:file:$1") ;;
	esac
}
for j in "$rt"/plugins/*.jar; do add "$j"; done
for b in "$rt"/bundles/*/; do bundles+=("reference:file:${b%/}"); done
for j in "$@"; do
	j=$(realpath "$j")
	if [ -d "$j" ]; then for f in "$j"/*.jar; do add "$f"; done; else add "$j"; fi
done

config=$(mktemp -d)
trap 'rm -rf "$config"' EXIT
{
	echo "osgi.bundles=$(IFS=,; echo "${bundles[*]}")"
	echo "osgi.bundles.defaultStartLevel=4"
	echo "eclipse.application=org.eclipse.ui.ide.workbench"
} > "$config/config.ini"

run=()
[ $# -gt 0 ] && run=(timeout 1800)
# Eclipse's launcher, which ends the process when the workbench closes.
"${run[@]}" "$java_home/bin/java" -Dosgi.framework="file:$(ls "$rt"/plugins/org.eclipse.osgi-[0-9]*.jar)" \
	-jar "$rt"/plugins/org.eclipse.equinox.launcher-[0-9]*.jar -install "$rt" \
	-configuration "$config" -data "$ws" -consoleLog -nosplash
