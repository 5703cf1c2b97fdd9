#!/bin/sh
# Starts the stand-ins and the app under Robolectric and shows the screen the user sees.
# Usage: ./start.sh [username password [tab]]   (the stand-in's seeded account: demo demo123;
# tab: 0 Home .. 5 Plugins, opened after logging in)
# Robolectric's native graphics (the PNG of the screen) exist for x86_64 Linux only.
graphics=LEGACY
[ "$(uname -m)" = x86_64 ] && graphics=NATIVE
exec mvn -q test -Drobolectric.graphicsMode=$graphics -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false -Dstart.user="$1" -Dstart.password="$2" -Dstart.tab="$3"
