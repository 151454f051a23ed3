#!/usr/bin/env bash
# Starts the sample file server for trying both starters by hand: Debian's Apache httpd on
# 127.0.0.1 with the config stubs/httpd.conf, in the foreground (Ctrl-C stops it). It installs
# what is missing, then builds under target/ the TLS certificate for localhost, the password files
# (user demo, password demo) and the sample package in target/site: the client stand-in
# (stubs/se/zenmelia/phantom/client/Phantom.java) as lib/phantom.jar, readme.txt, client.pkg and
# applications.pkg. Besides those packages it needs a JDK (javac, jar).
set -e
STUBS=$(cd "$(dirname "$0")" && pwd)
export NP_TARGET=$(dirname "$STUBS")/target/fileserver
export NP_SITE=$(dirname "$STUBS")/target/site

missing=
command -v apache2 >/dev/null || [ -x /usr/sbin/apache2 ] || missing="$missing apache2"
command -v htpasswd >/dev/null || missing="$missing apache2-utils"
command -v openssl >/dev/null || missing="$missing openssl"
if [ -n "$missing" ]; then
    apt-get update
    apt-get install -y $missing
fi

export NP_USER=$(id -un) NP_GROUP=$(id -gn)
if [ "$(id -u)" = 0 ]; then
    NP_USER=www-data NP_GROUP=www-data
fi

rm -rf "$NP_SITE"
mkdir -p "$NP_TARGET" "$NP_SITE/lib" "$NP_TARGET/classes"
cd "$NP_TARGET"
if [ ! -f localhost.crt ]; then
    openssl req -x509 -newkey rsa:2048 -nodes -days 365 -keyout localhost.key -out localhost.crt \
        -subj "/CN=localhost" -addext "subjectAltName=DNS:localhost" -addext "basicConstraints=CA:FALSE"
fi
htpasswd -cb basic.pw demo demo
echo "demo:demo:$(printf 'demo:demo:demo' | md5sum | cut -d' ' -f1)" > digest.pw
chmod 644 basic.pw digest.pw

javac -d classes "$STUBS/se/zenmelia/phantom/client/Phantom.java"
jar cf "$NP_SITE/lib/phantom.jar" -C classes .
echo "A plain file of the sample package." > "$NP_SITE/readme.txt"

cd "$NP_SITE"
{
    echo "file.count=2"
    n=0
    for f in lib/phantom.jar readme.txt; do
        n=$((n + 1))
        echo "file.$n=$(stat -c %s "$f"),$(stat -c %Y "$f"),$f"
    done
} > client.pkg
cat > applications.pkg <<'PKG'
programClassName=se.zenmelia.phantom.client.Phantom
classPath=lib/phantom.jar
apps=demo,old
demo.text=Phantom client
demo.pgmarg.1=server=@**SERVERNAME@
demo.pgmarg.2=port=@**SERVERPORT@
demo.pgmarg.3=protocol=@**PROTOCOL@
demo.pgmarg.4=proxy=@**PROXY@
old.text=Phantom client for Java 1.4
old.javaVersion=1.4*
PKG

echo "Serving $NP_SITE on http://127.0.0.1:8080, https://localhost:8443 (/basic, /digest) and proxy 127.0.0.1:3128; logs in $NP_TARGET"
exec apache2 -f "$STUBS/httpd.conf" -DFOREGROUND
