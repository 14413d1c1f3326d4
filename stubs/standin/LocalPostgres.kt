/*
 * Stand-in support: a throw-away PostgreSQL 15 cluster (Debian's postgresql) on 127.0.0.1 for the
 * Supabase stand-in. Started once per JVM in a temp directory (as the `postgres` user when run as
 * root, since initdb refuses root) and stopped at exit. Each stand-in project gets its own database
 * with the pieces of Supabase's own schema that generated SQL leans on: the anon / authenticated /
 * service_role roles, auth.users, auth.uid()/role()/jwt() and storage.buckets/objects.
 */
package standin

import java.io.File
import java.net.ServerSocket
import java.sql.Connection
import java.sql.DriverManager

object LocalPostgres {
    private var port = 0
    private var dataDir: File? = null

    private fun bin(name: String): String =
        listOf("/usr/lib/postgresql/15/bin/$name", "/usr/local/bin/$name").first { File(it).exists() }

    private fun run(vararg cmd: String) {
        val asRoot = System.getProperty("user.name") == "root"
        val full = if (asRoot) listOf("runuser", "-u", "postgres", "--") + cmd else cmd.toList()
        val p = ProcessBuilder(full).redirectErrorStream(true).start()
        val out = p.inputStream.bufferedReader().readText()
        check(p.waitFor() == 0) { "${cmd.first()} failed: $out" }
    }

    @Synchronized
    fun ensureStarted(): Int {
        if (port != 0) return port
        val dir = File.createTempFile("standin-pg", "").apply { delete(); mkdirs() }
        if (System.getProperty("user.name") == "root") ProcessBuilder("chown", "postgres", dir.path).start().waitFor()
        val data = File(dir, "data")
        run(bin("initdb"), "-D", data.path, "-A", "trust", "-U", "postgres", "--no-sync", "-E", "UTF8")
        val p = ServerSocket(0).use { it.localPort }
        run(bin("pg_ctl"), "-D", data.path, "-l", File(dir, "log").path, "-w",
            "-o", "-p $p -k ${dir.path} -c listen_addresses=127.0.0.1 -c fsync=off", "start")
        port = p
        dataDir = data
        Runtime.getRuntime().addShutdownHook(Thread {
            runCatching { run(bin("pg_ctl"), "-D", data.path, "-m", "immediate", "stop") }
            dir.deleteRecursively()
        })
        connect("postgres").use { c ->
            c.createStatement().execute(
                """
                do $$ begin
                  if not exists (select 1 from pg_roles where rolname = 'anon') then create role anon nologin; end if;
                  if not exists (select 1 from pg_roles where rolname = 'authenticated') then create role authenticated nologin; end if;
                  if not exists (select 1 from pg_roles where rolname = 'service_role') then create role service_role nologin bypassrls; end if;
                end $$;
                """.trimIndent()
            )
        }
        return port
    }

    fun connect(db: String): Connection {
        ensureStarted()
        return DriverManager.getConnection("jdbc:postgresql://127.0.0.1:$port/$db", "postgres", "")
    }

    /** Creates database [db] with the Supabase-side schemas generated SQL expects. */
    fun createProjectDatabase(db: String) {
        connect("postgres").use { it.createStatement().execute("create database \"$db\"") }
        // Only a few columns of Supabase's auth.users and storage tables exist here. Here
        // auth.uid() and auth.role() read only the request.jwt.claim.sub and
        // request.jwt.claim.role settings, whereas Supabase's versions also fall back to the
        // matching field of request.jwt.claims.
        connect(db).use { c ->
            c.createStatement().execute(
                """
                create schema auth;
                create table auth.users (id uuid primary key default gen_random_uuid(), email text unique,
                  encrypted_password text, role text default 'authenticated', raw_user_meta_data jsonb default '{}'::jsonb,
                  raw_app_meta_data jsonb default '{}'::jsonb, email_confirmed_at timestamptz, created_at timestamptz default now());
                create function auth.uid() returns uuid language sql stable as
                  $$ select nullif(current_setting('request.jwt.claim.sub', true), '')::uuid $$;
                create function auth.role() returns text language sql stable as
                  $$ select nullif(current_setting('request.jwt.claim.role', true), '') $$;
                create function auth.jwt() returns jsonb language sql stable as
                  $$ select coalesce(nullif(current_setting('request.jwt.claims', true), ''), '{}')::jsonb $$;
                create schema storage;
                create table storage.buckets (id text primary key, name text unique, public boolean default false,
                  file_size_limit bigint, allowed_mime_types text[], created_at timestamptz default now());
                create table storage.objects (id uuid primary key default gen_random_uuid(), bucket_id text references storage.buckets(id),
                  name text, owner uuid, metadata jsonb, created_at timestamptz default now());
                alter table storage.objects enable row level security;
                create schema extensions;
                grant usage on schema public, auth, storage to anon, authenticated, service_role;
                grant execute on all functions in schema auth to anon, authenticated, service_role;
                alter default privileges in schema public grant all on tables to anon, authenticated, service_role;
                alter default privileges in schema public grant all on sequences to anon, authenticated, service_role;
                """.trimIndent()
            )
        }
    }
}
