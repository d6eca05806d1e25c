/*
 * Base for the Robolectric screen tests. Before each test the configured data folder is copied
 * into a TemporaryFolder and a StubServer serves that copy, so a test can rewrite a file and see
 * the app read it on its next request. At most one MainActivity runs at a time: launch closes the
 * previous one, and stopServer closes it before stopping whichever server the test left in place.
 * The helpers wait on and read Compose semantics nodes, edit the served JSON, and walk the classic
 * View tree for Android views such as ads and web views.
 */
package it.zenlador.meteogesualdo

import android.content.Context
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.test.StandardTestDispatcher
import org.json.JSONObject
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import stubserver.StubServer
import java.io.File
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/** The date offset days from today, as the feeds write it (yyyy-MM-dd). */
fun dateFromToday(offset: Int): String = SimpleDateFormat("yyyy-MM-dd", Locale.ITALY)
    .format(Calendar.getInstance().apply { add(Calendar.DAY_OF_YEAR, offset) }.time)

/**
 * Runs the app as its users do: MainActivity against the server stand-in, which serves a
 * temporary copy of the data folder that each test may change.
 */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
abstract class AppTestBase {
    // Effects run on the main thread as in the app, not on the test's unconfined dispatcher.
    @get:Rule
    val compose = createEmptyComposeRule(effectContext = StandardTestDispatcher())

    @get:Rule
    val temp = TemporaryFolder()

    // Not final: a test may stop this server and assign a new one over the same dataDir.
    lateinit var server: StubServer
    private var scenario: ActivityScenario<MainActivity>? = null

    @Before
    fun startServer() {
        val data = temp.newFolder("data")
        StubServer.configuredData.copyRecursively(data)
        server = StubServer(data).start()
    }

    @After
    fun stopServer() {
        scenario?.close()
        runCatching { server.stop() }
    }

    val app: Context get() = ApplicationProvider.getApplicationContext()

    fun launch(): ActivityScenario<MainActivity> {
        // Closing first lets a test relaunch after editing data and get a fresh activity that
        // loads again.
        scenario?.close()
        return ActivityScenario.launch(MainActivity::class.java).also { scenario = it }
    }

    // Fails with a NullPointerException if nothing has been launched yet.
    fun scenario() = scenario!!

    fun launchHome() = launch().also { waitForText("Ultimo aggiornamento", substring = true) }

    // Polls the semantics tree for up to 30 seconds and throws ComposeTimeoutException if the text
    // never appears.
    fun waitForText(text: String, substring: Boolean = false) = compose.waitUntil(30_000) {
        compose.onAllNodes(hasText(text, substring)).fetchSemanticsNodes().isNotEmpty()
    }

    fun text(text: String): SemanticsNodeInteraction = compose.onNodeWithText(text)

    /** Clicks a node wherever it is on the scrolled screen, as accessibility services do. */
    fun click(node: SemanticsMatcher) = compose.onNode(node).performSemanticsAction(SemanticsActions.OnClick)

    // Unlike text(), which expects exactly one match when asserted, this returns 0 when nothing
    // matches.
    fun count(text: String, substring: Boolean = false) =
        compose.onAllNodes(hasText(text, substring)).fetchSemanticsNodes().size

    /** The one text on screen that matches the pattern. */
    fun textMatching(pattern: String): String = compose.onAllNodes(SemanticsMatcher(pattern) { node ->
        node.config.getOrNull(SemanticsProperties.Text).orEmpty().any { Regex(pattern).matches(it.text) }
    }).fetchSemanticsNodes().single().config[SemanticsProperties.Text].map { it.text }.single { Regex(pattern).matches(it) }

    fun navigate(entry: String) {
        compose.onNodeWithContentDescription("Menu").performClick()
        // hasClickAction limits the match to the menu entry rather than another text with the same
        // words.
        compose.onNode(hasText(entry) and hasClickAction()).performClick()
    }

    fun dataFile(name: String) = File(server.dataDir, name)

    // The file must hold a JSON object, or the JSONObject constructor throws; the app sees the
    // change only on its next fetch, after a relaunch or a refresh.
    fun editData(name: String, change: (JSONObject) -> Unit) {
        val json = JSONObject(dataFile(name).readText())
        change(json)
        dataFile(name).writeText(json.toString())
    }

    fun <T : View> views(type: Class<T>): List<T> {
        val found = mutableListOf<T>()
        fun walk(view: View) {
            if (type.isInstance(view)) found.add(type.cast(view)!!)
            if (view is ViewGroup) for (i in 0 until view.childCount) walk(view.getChildAt(i))
        }
        // onActivity runs the walk on the main thread and returns after it, so found is complete
        // here; views come in depth-first order.
        scenario().onActivity { walk(it.window.decorView) }
        return found
    }
}
