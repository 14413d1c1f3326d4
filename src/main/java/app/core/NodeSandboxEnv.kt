package app.core

import java.io.File

object NodeSandboxEnv {
    /**
     * Environment variables removed before the environment is handed to a sandboxed
     * Node.js process.
     */
    @JvmField
    val BLOCKED_ENV_VARS = listOf(
        "NODE_OPTIONS",
        "OPENSSL_CONF",
        "OPENSSL_MODULES",
    )

    fun applyEnvironment(
        env: MutableMap<String, String>,
        cwd: File,
        linkerLibDir: File,
        extraEnv: Map<String, String>,
    ) {
        // Blocked variables are removed first. OPENSSL_CONF is set again below, and extraEnv is
        // applied last, so it can still set any of them.
        BLOCKED_ENV_VARS.forEach { env.remove(it) }
        env["LD_LIBRARY_PATH"] = linkerLibDir.absolutePath
        // Home and temp directory both point at the working directory.
        env["HOME"] = cwd.absolutePath
        env["TMPDIR"] = cwd.absolutePath
        env["NODE_SKIP_PLATFORM_CHECK"] = "1"
        // Point Node's OpenSSL at the generated config file.
        env["OPENSSL_CONF"] = ensureOpenSslConfig(linkerLibDir).absolutePath
        env.putAll(extraEnv)
    }

    /**
     * Returns `openssl.cnf` in the parent of [linkerLibDir], writing it first unless it
     * already holds the expected content.
     */
    fun ensureOpenSslConfig(linkerLibDir: File): File {
        // A path with no parent uses linkerLibDir itself as the directory.
        val parent = linkerLibDir.absoluteFile.parentFile ?: linkerLibDir.absoluteFile
        parent.mkdirs()
        val conf = File(parent, "openssl.cnf")
        // Existing content is left alone when it already matches. Any other content is overwritten
        // on every call.
        if (!conf.isFile || conf.readText() != OPENSSL_CONF_CONTENT) {
            conf.writeText(OPENSSL_CONF_CONTENT)
        }
        return conf
    }

    private val OPENSSL_CONF_CONTENT = """
        # Brightfold sandbox: Node's OpenSSL config. Deliberately empty so startup never depends
        # on a system file this app cannot read.
        nodejs_conf = nodejs_init

        [nodejs_init]
    """.trimIndent() + "\n"
}
