/*
 * Opens one stored session's files in a full-screen WebView page that shows a folder tree, tabs
 * and highlighted code, and lets the user edit and save each file. onCreate reads the session id
 * from the intent, copies the session's files into workingFiles, and only then loads the page.
 * This order matters because the page script reads that map through getFilesJson as soon as it
 * runs. From then on the page drives everything through the object it sees as `Android`. saveFile
 * writes edits back to the store through persistFile, and setDirtyState updates the flag that
 * makes the back button ask before leaving.
 */
package com.dorletec.generator.ui

import android.app.AlertDialog
import android.graphics.Color
import android.os.Bundle
import android.webkit.JavascriptInterface
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import app.core.AiSessionStore
import com.google.gson.Gson
import app.core.ResourceIds
import java.util.LinkedHashMap

/**
 * Activity with no layout resource: its whole content is one WebView built in code. It closes
 * itself straight away when the intent carries no session id or the store has no session for it.
 */
class CodeViewerActivity : AppCompatActivity() {

    /**
     * Assigned only in onCreate, after both session checks pass. If onCreate finishes early it is
     * never set, so code that reads it must run only after a successful setup.
     */
    private lateinit var webView: WebView
    /**
     * Turns workingFiles into a JSON object keyed by file path, which the page parses into its
     * `files` map.
     */
    private val gson = Gson()

    // Session this viewer is editing; saved edits are written back to it by [persistFile].
    private var sessionId: String? = null
    /**
     * Linked map, so iteration keeps insertion order. Gson writes keys in that order, and the page
     * opens the first key of the parsed object. For ordinary path strings, the file first in this
     * map is the one shown at startup.
     */
    private var workingFiles: MutableMap<String, String> = linkedMapOf()

    /**
     * Written by setDirtyState on the WebView's JavaScript bridge thread and read by onBackPressed
     * on the main thread. Volatile makes the latest write visible across the two.
     */
    @Volatile
    private var hasUnsavedEdits = false

    /**
     * Guards back navigation with a confirm dialog while the page reports unsaved edits. "Leave"
     * finishes without saving anything. "Stay" has a null listener, so it only dismisses the
     * dialog.
     */
    override fun onBackPressed() {
        // Holds only what the page last reported. Saving or reverting a file makes the page report
        // false again, once no other file is still dirty.
        if (hasUnsavedEdits) {
            AlertDialog.Builder(this)
                .setTitle(getString(ResourceIds.unsaved_changes_title))
                .setMessage(getString(ResourceIds.unsaved_changes_message))
                .setPositiveButton(getString(ResourceIds.leave)) { _, _ -> finish() }
                .setNegativeButton(getString(ResourceIds.stay), null)
                .show()
        } else {
            // With nothing unsaved, back behaves as usual and finishes the activity.
            super.onBackPressed()
        }
    }

    /**
     * The steps must run in this order: validate the session, build the working copy, configure
     * the WebView and bridge, then load the page that immediately calls back into the bridge.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Both system bars use the same colour as the page background, so the WebView content
        // blends into the screen edges.
        window.statusBarColor = Color.parseColor("#1e1e1e")
        window.navigationBarColor = Color.parseColor("#1e1e1e")

        // The id comes only from the "session_id" string extra. It is kept in a field so
        // persistFile can look the session up again on each save.
        sessionId = intent.getStringExtra("session_id")
        val sid = sessionId
        // Without an id there is nothing to load, so the user sees a short toast and the activity
        // closes.
        if (sid == null) {
            Toast.makeText(this, getString(ResourceIds.no_project_loaded), Toast.LENGTH_SHORT).show()
            finish()
            // Return stops onCreate from creating or loading the WebView on an activity that is
            // already finishing.
            return
        }
        // Looks the session up once for the initial content and project name. Later saves look it
        // up again rather than reusing this snapshot.
        val seed = AiSessionStore.getInstance(this).findSession(sid)
        // The id may refer to a session the store no longer has. The activity then closes with its
        // own message instead of showing an empty editor.
        if (seed == null) {
            Toast.makeText(this, getString(ResourceIds.session_missing), Toast.LENGTH_SHORT).show()
            finish()
            return
        }
        // Working copy of the session's files; a session without files starts empty.
        workingFiles = LinkedHashMap(seed.files ?: emptyMap())

        // Created programmatically and later set as the entire content view.
        webView = WebView(this)
        webView.settings.apply {
            // The page is built entirely by script: tree, tabs, editors and splitter. Nothing
            // appears with JavaScript off.
            javaScriptEnabled = true
            // DOM storage is switched on for the page.
            domStorageEnabled = true
        }
        webView.setBackgroundColor(Color.parseColor("#1e1e1e"))
        // A plain WebViewClient keeps any navigation inside this WebView instead of handing URLs
        // to another app.
        webView.webViewClient = WebViewClient()
        // The anonymous object is exposed to page script as `window.Android`. Only methods marked
        // @JavascriptInterface are callable from JavaScript, and those calls run on a WebView
        // background thread, not the main thread.
        webView.addJavascriptInterface(object {
            // Returns the name captured from the session at load time. The page shows it
            // uppercased in the sidebar.
            @JavascriptInterface
            fun getProjectName(): String = seed.name

            // The page calls this once at load. It parses the result into both its live `files`
            // map and a frozen `original` copy. Revert restores that load-time copy; dirty checks
            // compare against the last saved text.
            @JavascriptInterface
            fun getFilesJson(): String = gson.toJson(workingFiles)

            // Only records the flag. Nothing is persisted here, and the page calls it after every
            // dirty change of any file.
            @JavascriptInterface
            fun setDirtyState(isDirty: Boolean) {
                // Receives true while any file in the page differs from its last saved content, not
                // just the active one.
                hasUnsavedEdits = isDirty
            }

            // Runs synchronously from the page's point of view. The page shows "Saved" or "Failed"
            // directly from this return value and updates its saved copy only on true.
            @JavascriptInterface
            fun saveFile(path: String, content: String): Boolean {
                // Delegates to persistFile, which is synchronized, so two quick saves from the
                // page are written one after another.
                return persistFile(path, content)
            }

            // Wired to the close button in the sidebar header. Unlike back, this path finishes
            // without the unsaved-changes dialog.
            @JavascriptInterface
            fun closeViewer() {
                // finish is posted to the UI thread because bridge calls arrive on a background
                // thread.
                runOnUiThread { finish() }
            }
        }, "Android")
        // The WebView's own view state is not saved or restored with the activity hierarchy. After
        // recreation, onCreate reloads the page from the store, so saved edits reappear but
        // unsaved page edits do not.
        webView.isSaveFromParentEnabled = false

        // The WebView must be attached before loading so the page lays out at full screen size.
        setContentView(webView)
        // The base URL makes the page's root-relative stylesheet and script links resolve against
        // that host, so syntax highlighting needs network access. Every hljs call in the page is
        // wrapped in try/catch, so code still appears unhighlighted if the library fails to load.
        webView.loadDataWithBaseURL("https://cdnjs.cloudflare.com", buildHtml(), "text/html", "UTF-8", null)
    }

    /**
     * Synchronized because bridge calls can overlap. Each save re-reads the latest stored session
     * and copies it with the whole working map. Fields other than files and updatedAt come from
     * the current stored session, not from the one read in onCreate. For example, saving
     * "src/a.ts" stores every file in workingFiles, including earlier saves of other files, plus a
     * fresh timestamp.
     */
    @Synchronized
    private fun persistFile(path: String, content: String): Boolean {
        // Any exception from the map or the store becomes false. The page then shows "Failed" and
        // keeps the file marked dirty.
        return try {
            // The map is updated before the store lookup, so the new text stays in workingFiles
            // even when this save returns false, and is written with the next successful save of
            // any file.
            workingFiles[path] = content
            // The bridge only exists when onCreate saw a non-null id, so this is mainly a
            // smart-cast step. It still returns false rather than throwing.
            val sid = sessionId ?: return false
            val store = AiSessionStore.getInstance(this)
            // The session may have been removed after the viewer opened. With nothing to update,
            // the save reports failure.
            val current = store.findSession(sid) ?: return false
            // A new LinkedHashMap is passed so the stored session does not share the map that
            // later saves keep mutating.
            store.saveSession(
                current.copy(
                    files = LinkedHashMap(workingFiles),
                    updatedAt = System.currentTimeMillis(),
                )
            )
            // Only reached after saveSession returns without throwing.
            true
        } catch (_: Exception) {
            false
        }
    }

    /**
     * Builds the whole viewer page as one raw Kotlin string. A `$name` or `${` typed into the
     * embedded script would be read as Kotlin interpolation. On load, the script parses the files
     * into `files` (live text), `original` (load-time copy) and `saved` (last saved text), with
     * `dirty` per path. It then splits each path on "/" into nested dir nodes, so "src/ui/App.tsx"
     * becomes src → ui → App.tsx. Folders are listed before files, and names are sorted with
     * localeCompare. Each level indents 12px: a file at depth 2 gets 2*12+18 = 42px.
     */
    private fun buildHtml(): String {
        // In the page, suffixOf base64-encodes a path with "+" and "/" replaced and "=" dropped,
        // giving one id fragment shared by its tree item, tab, pane and textarea. openFile builds
        // a tab and pane only the first time a path opens. Typing compares against `saved` to set
        // dirty, and setDirty reports whether any path is dirty. Closing the active tab selects
        // the neighbour at min(idx, length-1): closing b in [a,b,c] selects c. The splitter clamps
        // width between 140px and 70% of the window, so dragging 250px left by 150 gives 140.
        return """
<!DOCTYPE html>
<html>
<head>
    <meta charset="utf-8">
    <meta name="viewport" content="width=device-width, initial-scale=1.0">
    <link rel="stylesheet" href="/ajax/libs/highlight.js/11.9.0/styles/github-dark.min.css">
    <script src="/ajax/libs/highlight.js/11.9.0/highlight.min.js"></script>
    <style>
        * { margin: 0; padding: 0; box-sizing: border-box; }
        body {
            background: #1e1e1e;
            color: #d4d4d4;
            font-family: -apple-system, BlinkMacSystemFont, "Segoe UI", Roboto, Helvetica, Arial, sans-serif;
            height: 100vh;
            width: 100vw;
            overflow: hidden;
        }
        .app-container { display: flex; height: 100vh; width: 100vw; overflow: hidden; }
        .sidebar {
            width: 250px;
            background: #252526;
            display: flex;
            flex-direction: column;
            user-select: none;
            flex-shrink: 0;
            min-width: 140px;
            max-width: 70vw;
        }
        /* Vertical drag handle between sidebar and main area — VS Code style */
        .splitter {
            width: 6px;
            background: transparent;
            cursor: col-resize;
            flex-shrink: 0;
            border-left: 1px solid #3c3c3c;
            touch-action: none;
            z-index: 5;
        }
        .splitter:hover, .splitter.dragging { background: #007acc; border-left-color: #007acc; }
        .sidebar-header {
            display: flex; align-items: center; justify-content: space-between;
            padding: 12px 16px; border-bottom: 1px solid #3c3c3c;
        }
        .sidebar-title { font-size: 11px; font-weight: bold; color: #bbbbbb; letter-spacing: 0.8px; text-transform: uppercase; }
        .project-name {
            font-size: 13px; font-weight: 600; color: #ffffff;
            padding: 8px 16px; border-bottom: 1px solid #3c3c3c;
            text-overflow: ellipsis; overflow: hidden; white-space: nowrap;
        }
        .tree-container { flex: 1; overflow-y: auto; padding: 8px 0; }
        .tree-item {
            padding: 6px 12px; display: flex; align-items: center; cursor: pointer;
            color: #c9d1d9; font-size: 13px; line-height: 1.4;
        }
        .tree-item:hover { background: #2a2d2e; }
        .tree-item.active { background: #37373d; color: #ffffff; border-left: 2px solid #007acc; padding-left: 10px; }
        .tree-item.dirty .tree-name::after { content: ' •'; color: #e2c08d; }
        .tree-folder { display: flex; flex-direction: column; }
        .tree-folder-title {
            padding: 6px 12px; display: flex; align-items: center; cursor: pointer;
            color: #e2c08d; font-size: 13px; font-weight: 600;
        }
        .tree-folder-title:hover { background: #2a2d2e; }
        .tree-folder-children.collapsed { display: none; }
        .main-area { flex: 1; display: flex; flex-direction: column; background: #1e1e1e; overflow: hidden; }
        .header-bar { height: 38px; background: #2d2d2d; display: flex; align-items: center; border-bottom: 1px solid #252526; flex-shrink: 0; }
        .sidebar-toggle-btn {
            background: none; border: none; color: #bbbbbb; cursor: pointer;
            display: flex; align-items: center; justify-content: center;
            width: 38px; height: 38px; flex-shrink: 0; border-right: 1px solid #252526;
        }
        .sidebar-toggle-btn:hover { background: #3c3c3c; color: #ffffff; }
        .tabs-container { flex: 1; height: 100%; display: flex; overflow-x: auto; }
        .tabs-container::-webkit-scrollbar { display: none; }
        .tab {
            display: flex; align-items: center; background: #2d2d2d; color: #969696;
            padding: 0 12px; border-right: 1px solid #252526; font-size: 13px;
            cursor: pointer; user-select: none; position: relative; height: 100%; white-space: nowrap;
        }
        .tab.active { background: #1e1e1e; color: #ffffff; }
        .tab.active::after { content: ''; position: absolute; top: 0; left: 0; right: 0; height: 2px; background: #007acc; }
        .tab.dirty .tab-name::after { content: ' •'; color: #e2c08d; }
        .tab-close {
            margin-left: 8px; font-size: 12px; opacity: 0.5; cursor: pointer;
            display: flex; align-items: center; justify-content: center;
            width: 16px; height: 16px; border-radius: 3px;
        }
        .tab-close:hover { background: #3c3c3c; opacity: 1; }
        /* Editor action toolbar shown above the code */
        .editor-toolbar {
            display: flex; align-items: center; gap: 8px;
            padding: 6px 12px; background: #252526; border-bottom: 1px solid #1a1a1a; flex-shrink: 0;
        }
        .editor-path { flex: 1; font-size: 12px; color: #9da5b4; font-family: Consolas, monospace; overflow: hidden; text-overflow: ellipsis; white-space: nowrap; }
        .tbtn {
            font-size: 12px; font-weight: 600; padding: 5px 12px; border-radius: 5px;
            border: 1px solid #3c3c3c; background: #333842; color: #d4d4d4; cursor: pointer;
            display: inline-flex; align-items: center; gap: 4px;
        }
        .tbtn:hover { background: #3c4250; }
        .tbtn.primary { background: #0e639c; border-color: #0e639c; color: #fff; }
        .tbtn.primary:hover { background: #1177bb; }
        .tbtn:disabled { opacity: 0.4; cursor: default; }
        .editor-container { flex: 1; overflow: hidden; position: relative; display: flex; flex-direction: column; }
        .editor-pane { display: none; flex: 1; min-height: 0; overflow: auto; }
        .editor-pane.active { display: flex; flex-direction: column; }
        .view-box { flex: 1; min-height: 0; overflow: auto; }
        pre { margin: 0; padding: 14px; font-family: Consolas, Monaco, "Courier New", monospace; font-size: 13px; line-height: 1.6; }
        code { font-family: inherit; }
        .hljs { background: #1e1e1e !important; }
        textarea.edit-box {
            flex: 1; width: 100%; min-height: 0; resize: none; border: none; outline: none;
            background: #1e1e1e; color: #d4d4d4; padding: 14px;
            font-family: Consolas, Monaco, "Courier New", monospace; font-size: 13px; line-height: 1.6;
            white-space: pre; overflow: auto; tab-size: 2;
            display: none;
        }
        .editor-pane.editing .view-box { display: none; }
        .editor-pane.editing textarea.edit-box { display: block; }
        .chevron { margin-right: 6px; display: inline-block; width: 12px; text-align: center; font-size: 8px; transition: transform 0.1s ease; }
        .chevron.collapsed { transform: rotate(-90deg); }
        .icon { margin-right: 6px; font-size: 13px; display: inline-block; width: 16px; text-align: center; }
        .tree-name { overflow: hidden; text-overflow: ellipsis; }
        .back-btn { background: none; border: none; color: #bbbbbb; cursor: pointer; display: flex; align-items: center; justify-content: center; padding: 4px; border-radius: 4px; }
        .back-btn:hover { background: #3c3c3c; color: #ffffff; }
        .empty-hint { color: #6a737d; font-size: 13px; padding: 24px; text-align: center; }
    </style>
</head>
<body>
    <div class="app-container">
        <div class="sidebar" id="sidebar">
            <div class="sidebar-header">
                <span class="sidebar-title">EXPLORER</span>
                <button class="back-btn" onclick="Android.closeViewer();" title="Close">
                    <svg width="16" height="16" viewBox="0 0 24 24" fill="none" stroke="currentColor" stroke-width="2"><path d="M18 6L6 18M6 6l12 12"/></svg>
                </button>
            </div>
            <div class="project-name" id="projectName">PROJECT</div>
            <div class="tree-container" id="treeContainer"></div>
        </div>
        <div class="splitter" id="splitter" title="Drag to resize"></div>
        <div class="main-area">
            <div class="header-bar">
                <button class="sidebar-toggle-btn" onclick="toggleSidebar()" title="Toggle Sidebar">
                    <svg width="16" height="16" viewBox="0 0 24 24" fill="none" stroke="currentColor" stroke-width="2"><rect x="3" y="3" width="18" height="18" rx="2"></rect><line x1="9" y1="3" x2="9" y2="21"></line></svg>
                </button>
                <div class="tabs-container" id="tabsContainer"></div>
            </div>
            <div class="editor-container" id="editorContainer">
                <div class="empty-hint" id="emptyHint">Select a file to view or edit.</div>
            </div>
        </div>
    </div>

    <script>
        const files = JSON.parse(Android.getFilesJson());
        const original = JSON.parse(JSON.stringify(files)); // pristine copy for Revert
        const saved = JSON.parse(JSON.stringify(files));    // last saved text, for dirty checks
        const dirty = {};                                   // path -> true when unsaved edits exist
        const projectName = Android.getProjectName();
        document.getElementById('projectName').textContent = projectName.toUpperCase();

        // ---- File-type colour map (distinct from folders, which are amber) ----
        function fileMeta(path) {
            const p = path.toLowerCase();
            if (p.endsWith('.tsx') || p.endsWith('.jsx')) return { icon: '⚛', color: '#61dafb' };
            if (p.endsWith('.ts'))   return { icon: 'TS', color: '#3178c6' };
            if (p.endsWith('.js') || p.endsWith('.mjs')) return { icon: 'JS', color: '#f1e05a' };
            if (p.endsWith('.json')) return { icon: '{}', color: '#cbcb41' };
            if (p.endsWith('.css'))  return { icon: '#', color: '#c678dd' };
            if (p.endsWith('.html')) return { icon: '<>', color: '#e34c26' };
            if (p.endsWith('.md'))   return { icon: 'M', color: '#519aba' };
            if (p.endsWith('.svg') || p.endsWith('.png') || p.endsWith('.jpg')) return { icon: '◳', color: '#a074c4' };
            return { icon: '·', color: '#a8b1bb' };
        }
        function getLanguage(path) {
            const p = path.toLowerCase();
            if (p.endsWith('.tsx') || p.endsWith('.ts')) return 'typescript';
            if (p.endsWith('.jsx') || p.endsWith('.js') || p.endsWith('.mjs')) return 'javascript';
            if (p.endsWith('.json')) return 'json';
            if (p.endsWith('.css')) return 'css';
            if (p.endsWith('.md')) return 'markdown';
            return 'html';
        }
        function suffixOf(path) {
            return btoa(unescape(encodeURIComponent(path))).replace(/=/g,'').replace(/\+/g,'-').replace(/\//g,'_');
        }
        function escapeHtml(s) { return s.replace(/&/g,'&amp;').replace(/</g,'&lt;').replace(/>/g,'&gt;'); }

        // ---- Build tree ----
        const tree = {};
        for (let path in files) {
            const parts = path.split('/');
            let current = tree;
            for (let i = 0; i < parts.length; i++) {
                const part = parts[i];
                const isFile = i === parts.length - 1;
                if (!current[part]) current[part] = isFile ? { _type:'file', path } : { _type:'dir', children:{} };
                if (!isFile) current = current[part].children;
            }
        }

        const openTabs = [];
        let activeTabPath = null;

        function renderTree(node, container, depth) {
            depth = depth || 0;
            const keys = Object.keys(node).sort((a,b) => {
                const ad = node[a]._type === 'dir', bd = node[b]._type === 'dir';
                if (ad && !bd) return -1; if (!ad && bd) return 1; return a.localeCompare(b);
            });
            keys.forEach(key => {
                const item = node[key];
                const wrapper = document.createElement('div');
                if (item._type === 'dir') {
                    wrapper.className = 'tree-folder';
                    const titleEl = document.createElement('div');
                    titleEl.className = 'tree-folder-title';
                    titleEl.style.paddingLeft = (depth*12 + 10) + 'px';
                    titleEl.innerHTML = '<span class="chevron">▼</span><span class="icon">📁</span><span class="tree-name">' + escapeHtml(key) + '</span>';
                    const childrenEl = document.createElement('div');
                    childrenEl.className = 'tree-folder-children';
                    titleEl.onclick = () => {
                        titleEl.querySelector('.chevron').classList.toggle('collapsed');
                        childrenEl.classList.toggle('collapsed');
                    };
                    renderTree(item.children, childrenEl, depth+1);
                    wrapper.appendChild(titleEl);
                    wrapper.appendChild(childrenEl);
                } else {
                    const meta = fileMeta(item.path);
                    wrapper.className = 'tree-item';
                    wrapper.style.paddingLeft = (depth*12 + 18) + 'px';
                    wrapper.setAttribute('data-path', item.path);
                    wrapper.id = 'tree-' + suffixOf(item.path);
                    wrapper.innerHTML = '<span class="icon" style="color:' + meta.color + ';font-weight:700;font-size:10px;">' + meta.icon + '</span><span class="tree-name" style="color:' + meta.color + ';">' + escapeHtml(key) + '</span>';
                    wrapper.onclick = () => openFile(item.path);
                }
                container.appendChild(wrapper);
            });
        }

        function openFile(path) {
            document.getElementById('emptyHint') && (document.getElementById('emptyHint').style.display = 'none');
            if (!openTabs.includes(path)) {
                openTabs.push(path);
                createTabElement(path);
                createEditorPane(path);
            }
            selectTab(path);
        }

        function createTabElement(path) {
            const tab = document.createElement('div');
            tab.className = 'tab';
            tab.id = 'tab-' + suffixOf(path);
            tab.setAttribute('data-path', path);
            const fileName = path.split('/').pop() || path;
            const meta = fileMeta(path);
            tab.innerHTML = '<span class="icon" style="color:' + meta.color + ';font-weight:700;font-size:9px;">' + meta.icon + '</span><span class="tab-name">' + escapeHtml(fileName) + '</span><span class="tab-close">×</span>';
            tab.querySelector('.tab-close').onclick = (e) => closeTab(e, path);
            tab.onclick = (e) => { if (!e.target.classList.contains('tab-close')) selectTab(path); };
            document.getElementById('tabsContainer').appendChild(tab);
        }

        function createEditorPane(path) {
            const suffix = suffixOf(path);
            const pane = document.createElement('div');
            pane.className = 'editor-pane';
            pane.id = 'pane-' + suffix;

            const lang = getLanguage(path);
            pane.innerHTML =
                '<div class="editor-toolbar">' +
                  '<span class="editor-path">' + escapeHtml(path) + '</span>' +
                  '<button class="tbtn" id="edit-' + suffix + '">✎ Edit</button>' +
                  '<button class="tbtn" id="revert-' + suffix + '" disabled>↺ Revert</button>' +
                  '<button class="tbtn primary" id="save-' + suffix + '" disabled>💾 Save</button>' +
                '</div>' +
                '<div class="view-box"><pre><code class="language-' + lang + '">' + escapeHtml(files[path] || '') + '</code></pre></div>' +
                '<textarea class="edit-box" spellcheck="false" id="ta-' + suffix + '"></textarea>';
            document.getElementById('editorContainer').appendChild(pane);

            try { hljs.highlightElement(pane.querySelector('code')); } catch(e) {}

            const ta = pane.querySelector('#ta-' + suffix);
            ta.value = files[path] || '';

            const editBtn = pane.querySelector('#edit-' + suffix);
            const saveBtn = pane.querySelector('#save-' + suffix);
            const revertBtn = pane.querySelector('#revert-' + suffix);
            if (dirty[path]) { setDirty(path, true); saveBtn.disabled = false; revertBtn.disabled = false; }

            editBtn.onclick = () => {
                const editing = pane.classList.toggle('editing');
                editBtn.textContent = editing ? '👁 View' : '✎ Edit';
                if (editing) ta.focus(); else refreshView(path);
            };
            ta.oninput = () => {
                files[path] = ta.value;
                const isDirty = ta.value !== (saved[path] || '');
                setDirty(path, isDirty);
                saveBtn.disabled = !isDirty;
                revertBtn.disabled = !isDirty;
            };
            saveBtn.onclick = () => {
                const ok = Android.saveFile(path, ta.value);
                if (ok) {
                    saved[path] = ta.value;
                    setDirty(path, false);
                    saveBtn.disabled = true; revertBtn.disabled = true;
                    saveBtn.textContent = '✓ Saved';
                    setTimeout(() => { saveBtn.textContent = '💾 Save'; }, 1200);
                    refreshView(path);
                } else {
                    saveBtn.textContent = '⚠ Failed';
                    setTimeout(() => { saveBtn.textContent = '💾 Save'; }, 1500);
                }
            };
            revertBtn.onclick = () => {
                ta.value = original[path] || '';
                files[path] = original[path] || '';
                Android.saveFile(path, files[path]);
                saved[path] = files[path];
                setDirty(path, false);
                saveBtn.disabled = true; revertBtn.disabled = true;
                refreshView(path);
            };
        }

        function refreshView(path) {
            const suffix = suffixOf(path);
            const pane = document.getElementById('pane-' + suffix);
            if (!pane) return;
            const code = pane.querySelector('code');
            code.className = 'language-' + getLanguage(path);
            code.textContent = files[path] || '';
            try { hljs.highlightElement(code); } catch(e) {}
        }

        function setDirty(path, isDirty) {
            dirty[path] = isDirty;
            const tab = document.getElementById('tab-' + suffixOf(path));
            const tree = document.getElementById('tree-' + suffixOf(path));
            if (tab) tab.classList.toggle('dirty', isDirty);
            if (tree) tree.classList.toggle('dirty', isDirty);
            try { Android.setDirtyState(Object.keys(dirty).some(k => dirty[k])); } catch(e) {}
        }

        function selectTab(path) {
            activeTabPath = path;
            const suffix = suffixOf(path);
            document.querySelectorAll('.tab').forEach(el => el.classList.toggle('active', el.getAttribute('data-path') === path));
            document.querySelectorAll('.editor-pane').forEach(el => el.classList.toggle('active', el.id === 'pane-' + suffix));
            document.querySelectorAll('.tree-item').forEach(el => el.classList.toggle('active', el.getAttribute('data-path') === path));
        }

        function closeTab(e, path) {
            e.stopPropagation();
            const idx = openTabs.indexOf(path);
            if (idx === -1) return;
            openTabs.splice(idx, 1);
            const suffix = suffixOf(path);
            const tabEl = document.getElementById('tab-' + suffix); if (tabEl) tabEl.remove();
            const paneEl = document.getElementById('pane-' + suffix); if (paneEl) paneEl.remove();
            if (activeTabPath === path) {
                if (openTabs.length > 0) selectTab(openTabs[Math.min(idx, openTabs.length-1)]);
                else { activeTabPath = null; document.querySelectorAll('.tree-item').forEach(el => el.classList.remove('active')); }
            }
        }

        function toggleSidebar() {
            const sb = document.querySelector('.sidebar');
            sb.style.display = (sb.style.display === 'none') ? 'flex' : 'none';
        }

        // VS Code-style explorer resizer. Works with both mouse and touch (Pointer Events
        // unify the two and respect touch-action: none on .splitter).
        (function initSplitter() {
            const splitter = document.getElementById('splitter');
            const sidebar = document.getElementById('sidebar');
            if (!splitter || !sidebar) return;
            let active = false;
            let startX = 0, startWidth = 0;
            const onMove = (e) => {
                if (!active) return;
                const dx = e.clientX - startX;
                let w = startWidth + dx;
                const min = 140;
                const max = window.innerWidth * 0.7;
                if (w < min) w = min;
                if (w > max) w = max;
                sidebar.style.width = w + 'px';
                e.preventDefault();
            };
            const onUp = (e) => {
                if (!active) return;
                active = false;
                splitter.classList.remove('dragging');
                try { splitter.releasePointerCapture(e.pointerId); } catch (_) {}
            };
            splitter.addEventListener('pointerdown', (e) => {
                active = true;
                startX = e.clientX;
                startWidth = sidebar.getBoundingClientRect().width;
                splitter.classList.add('dragging');
                try { splitter.setPointerCapture(e.pointerId); } catch (_) {}
                e.preventDefault();
            });
            splitter.addEventListener('pointermove', onMove);
            splitter.addEventListener('pointerup', onUp);
            splitter.addEventListener('pointercancel', onUp);
        })();

        renderTree(tree, document.getElementById('treeContainer'));
        const firstFile = Object.keys(files)[0];
        if (firstFile) openFile(firstFile);
    </script>
</body>
</html>
        """.trimIndent()
    }
}
