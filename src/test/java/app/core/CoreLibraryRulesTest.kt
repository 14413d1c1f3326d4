package app.core

import androidx.sqlite.db.SupportSQLiteDatabase
import androidx.sqlite.db.SupportSQLiteOpenHelper
import androidx.sqlite.db.framework.FrameworkSQLiteOpenHelperFactory
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.util.concurrent.Executor

/** Rules the WorkManager/collection look-alikes rest on: schema migrations, serial execution, pooling. */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class CoreLibraryRulesTest {

    /**
     * Builds an in-memory database at version 1 whose workspec table has only the id and
     * period_start_time columns. This gives the migrations a pre-migration schema to work on.
     */
    private fun openDb(): SupportSQLiteDatabase {
        val config = SupportSQLiteOpenHelper.Configuration
            .builder(RuntimeEnvironment.getApplication())
            .name(null) // in-memory
            .callback(object : SupportSQLiteOpenHelper.Callback(1) {
                override fun onCreate(db: SupportSQLiteDatabase) {
                    db.execSQL("CREATE TABLE workspec (id TEXT PRIMARY KEY NOT NULL, period_start_time INTEGER NOT NULL DEFAULT 0)")
                }
                // Left empty because the helper is always opened at version 1, so no upgrade is
                // ever requested.
                override fun onUpgrade(db: SupportSQLiteDatabase, oldVersion: Int, newVersion: Int) {}
            })
            .build()
        return FrameworkSQLiteOpenHelperFactory().create(config).writableDatabase
    }

    private fun columns(db: SupportSQLiteDatabase, table: String): Map<String, String?> =
        db.query("PRAGMA table_info($table)").use { c ->
            buildMap { while (c.moveToNext()) put(c.getString(1), c.getString(4)) }
        }

    @Test
    fun workSpecMigrationsAddColumnsWithDefaultsAndIndex() {
        val db = openDb()
        // A row inserted before migrating shows whether the added NOT NULL columns fill existing
        // rows with their defaults.
        db.execSQL("INSERT INTO workspec (id) VALUES ('old')")

        // The migrations are called directly in version order, 4→5, 7→8, 8→9, not through the open
        // helper, so each one's SQL is tested on its own.
        WorkSpecMigration4To5.migrate(db)
        IndexMigration7To8.migrate(db)
        WorkSpecMigration8To9.migrate(db)

        val cols = columns(db, "workspec")
        assertEquals("-1", cols["trigger_content_update_delay"])
        assertEquals("-1", cols["trigger_max_content_delay"])
        assertEquals("0", cols["run_in_foreground"])
        // Rows that existed before the migration take the defaults.
        db.query("SELECT trigger_content_update_delay, run_in_foreground FROM workspec WHERE id = ?", arrayOf("old")).use {
            assertTrue(it.moveToFirst())
            assertEquals(-1L, it.getLong(0))
            assertEquals(0L, it.getLong(1))
        }
        db.query("SELECT name FROM sqlite_master WHERE type = 'index' AND name = ?", arrayOf("index_WorkSpec_period_start_time")).use {
            assertTrue(it.moveToFirst())
        }
        assertEquals(4 to 5, WorkSpecMigration4To5.startVersion to WorkSpecMigration4To5.endVersion)
        assertEquals(8 to 9, WorkSpecMigration8To9.startVersion to WorkSpecMigration8To9.endVersion)
        // Running the index migration again is harmless (IF NOT EXISTS).
        IndexMigration7To8.migrate(db)
    }

    @Test
    fun serialExecutorRunsOneTaskAtATimeInOrderAndSurvivesAFailingTask() {
        val pending = ArrayDeque<Runnable>()
        // The delegate only records tasks and never runs them, so the test decides when each task
        // runs and can count how many have been handed over.
        val delegate = Executor { pending.addLast(it) }
        val serial = SerialExecutor(delegate)
        val ran = mutableListOf<String>()

        serial.execute { ran += "a" }
        serial.execute { ran += "b"; throw IllegalStateException("boom") }
        serial.execute { ran += "c" }
        // Only the first task reached the delegate; the next one is handed over when it finishes.
        assertEquals(1, pending.size)

        pending.removeFirst().run()
        assertEquals(1, pending.size)
        // The throwing task's exception escapes to the caller, but size 1 afterwards shows that
        // "c" was still handed to the delegate.
        try { pending.removeFirst().run() } catch (_: IllegalStateException) {}
        assertEquals(1, pending.size)
        pending.removeFirst().run()

        assertEquals(listOf("a", "b", "c"), ran)
        // Empty after "c" means the executor has nothing active, which is why "d" is passed
        // straight through below.
        assertTrue(pending.isEmpty())
        // Idle again: a new task goes straight to the delegate.
        serial.execute { ran += "d" }
        assertEquals(1, pending.size)
    }

    @Test
    fun boundedPoolKeepsAtMostItsSizeAndRefusesADoubleRelease() {
        // Capacity 2: the third release below is refused with false instead of growing the pool.
        val pool = SynchronizedPool<StringBuilder>(2)
        val a = StringBuilder("a"); val b = StringBuilder("b"); val c = StringBuilder("c")
        assertNull(pool.acquire())
        assertTrue(pool.release(a))
        assertTrue(pool.release(b))
        assertFalse(pool.release(c)) // full
        try {
            // b is already pooled, so releasing it again must throw rather than quietly take a
            // second slot.
            pool.release(b)
            throw AssertionError("double release accepted")
        } catch (e: IllegalStateException) {
            assertEquals("Already in the pool!", e.message)
        }
        assertSame(b, pool.acquire()) // last in, first out
        assertSame(a, pool.acquire())
        assertNull(pool.acquire())
    }

    @Test
    fun workTokensAreOnePerGenerationAndRemovedPerWorkSpec() {
        // The same generational id must map to a single token, while different generations of one
        // spec get separate entries.
        val store = SynchronizedWorkStore(WorkTokenStore())
        val g0 = androidx.work.impl.model.WorkGenerationalId("spec", 0)
        val g1 = androidx.work.impl.model.WorkGenerationalId("spec", 1)
        val other = androidx.work.impl.model.WorkGenerationalId("other", 0)
        val t0 = store.getOrCreateToken(g0)
        assertSame(t0, store.getOrCreateToken(g0))
        store.getOrCreateToken(g1); store.getOrCreateToken(other)

        // Removing by spec id drops both generations of "spec", 2 tokens, and leaves the token for
        // "other" in place.
        assertEquals(2, store.remove("spec").size)
        assertFalse(store.hasToken(g0))
        assertTrue(store.hasToken(other))
        // g1 was already removed through its spec, so removing its token directly finds nothing.
        assertSame(null, store.removeToken(g1))
    }
}
