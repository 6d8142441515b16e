#!/usr/bin/env bash
# Starts the local PostgreSQL that stands in for Redshift, and creates the login role and
# database that runs and tests use (user redshift, password redshift, database redshift).
set -euo pipefail
if ! ls /usr/lib/postgresql/*/bin/postgres >/dev/null 2>&1; then
    apt-get update
    DEBIAN_FRONTEND=noninteractive apt-get install -y postgresql
fi
version=$(ls /usr/lib/postgresql | sort -n | tail -1)
if ! pg_lsclusters -h | grep -q "^$version main"; then
    pg_createcluster "$version" main
fi
if ! pg_lsclusters -h | grep -q "^$version main .* online"; then
    # A socket lock left by a postgres that did not stop cleanly blocks the start when its
    # PID now belongs to another process: drop the lock unless a postgres still holds it.
    for lock in /var/run/postgresql/.s.PGSQL.*.lock; do
        [ -e "$lock" ] || continue
        if [ "$(ps -p "$(head -1 "$lock")" -o comm= 2>/dev/null)" != postgres ]; then
            rm -f "$lock" "${lock%.lock}"
        fi
    done
    pg_ctlcluster "$version" main start
fi
psql_postgres() {
    (cd / && runuser -u postgres -- psql -v ON_ERROR_STOP=1 -tAc "$1")
}
if [ -z "$(psql_postgres "SELECT 1 FROM pg_roles WHERE rolname = 'redshift'")" ]; then
    psql_postgres "CREATE ROLE redshift LOGIN PASSWORD 'redshift'"
fi
if [ -z "$(psql_postgres "SELECT 1 FROM pg_database WHERE datname = 'redshift'")" ]; then
    psql_postgres "CREATE DATABASE redshift OWNER redshift"
fi
