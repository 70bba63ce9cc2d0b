#!/usr/bin/env bash
# STAND-IN key material: (re)creates Certs/ in the current directory for the stand-in appliance
# (stubs.ApplianceStandIn) and for the clients, with the JDK's keytool. All passwords are
# KEYSTORE_PASSWORD, the one the programs use.
#   appliance.jks           the stand-in appliance's own RSA key pair (alias appliance)
#   pes-app-2009.0101FB.jks its certificate under alias mykey, pinned by fenvitor
#   pes-appliance0.jks      its certificate under alias mykey, pinned by LocalTest
#   Acme.0101DB.3.jks       a client RSA key pair (alias acme)
#   clients.p12             the client's certificate as a trusted entry; the appliance trusts it
set -euo pipefail
pw=KEYSTORE_PASSWORD
rm -rf Certs && mkdir Certs && cd Certs
keytool -genkeypair -keyalg RSA -keysize 2048 -validity 3650 -alias appliance -dname "CN=appliance" \
	-storetype JKS -keystore appliance.jks -storepass $pw -keypass $pw
keytool -exportcert -alias appliance -keystore appliance.jks -storepass $pw -file appliance.crt
for store in pes-app-2009.0101FB.jks pes-appliance0.jks; do
	keytool -importcert -noprompt -alias mykey -file appliance.crt -storetype JKS -keystore $store -storepass $pw
done
keytool -genkeypair -keyalg RSA -keysize 2048 -validity 3650 -alias acme -dname "CN=Acme.0101DB.3" \
	-storetype JKS -keystore Acme.0101DB.3.jks -storepass $pw -keypass $pw
keytool -exportcert -alias acme -keystore Acme.0101DB.3.jks -storepass $pw -file acme.crt
keytool -importcert -noprompt -alias acme -file acme.crt -storetype PKCS12 -keystore clients.p12 -storepass $pw
rm appliance.crt acme.crt
