/*
 * Runs CoreService and ObserverService end to end under Robolectric on a folder of test files and
 * checks what gets indexed and found. setUp writes a text file, an HTML file and a PDF, plus a
 * hidden file and an image. start then builds a fresh AndroidHost, requests the services through
 * DaemonIssuer.Ensure and puts a recording binder in front of CoreService, so each batch
 * ObserverService sends is kept in order before it is forwarded. Indexing runs on other threads,
 * so tests wait through host.await for batches or search answers. A test that shuts the host down
 * itself calls start again, so tearDown still has a host to stop.
 */
package com.dradenix.ase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.os.Looper;
import android.os.Parcel;
import android.os.RemoteException;

import com.dradenix.ase.common.IOHelper;
import com.dradenix.ase.daemon.DaemonIssuer;
import com.dradenix.ase.lucene.IndexUpdater;
import com.dradenix.ase.pool.CoreService;
import com.dradenix.ase.pool.IAsyncServiceCallback;
import com.dradenix.ase.pool.ICoreService;
import com.dradenix.ase.pool.MyMap;
import com.dradenix.ase.pool.ResultHolder;
import com.dradenix.ase.pool.Runnable.CommitRunnable;
import com.dradenix.ase.pool.Runnable.DocParserRunnable;
import com.dradenix.ase.pool.Runnable.ParserFactory;
import com.dradenix.ase.pool.Runnable.PdfParserRunnable;
import com.dradenix.ase.pool.Runnable.PlainRunnable;
import com.dradenix.ase.pool.Runnable.QueryRunnable;
import com.dradenix.ase.pool.Runnable.RenewRequestRunnable;
import com.dradenix.ase.pool.Runnable.TaskRunnable;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class IndexingTest {
	private AndroidHost host;
	private ICoreService core;
	/** The batches that ObserverService sent, in order. */
	private final List<Map<String, Integer>> batches = Collections.synchronizedList(new ArrayList<Map<String, Integer>>());
	private File dir, a, b, c;

	@Before
	public void setUp() throws Exception {
		dir = TestData.watched();
		a = TestData.text(new File(dir, "a.txt"), "granite alpha");
		b = TestData.text(new File(dir, "b.html"), "<p>basalt</p>");
		c = TestData.pdf(new File(dir, "sub/c.pdf"), "quartz crystal");
		// The hidden file and the PNG also hold granite; searches that expect only a.txt show that
		// both are skipped.
		TestData.text(new File(dir, ".hidden.txt"), "granite");
		TestData.text(new File(dir, "e.png"), "granite");
		start();
	}

	@After
	public void tearDown() {
		host.shutdown();
	}

	/** Starts the services as DaemonIssuer does, with a binder that records ObserverService's batches. */
	private void start() {
		host = new AndroidHost();
		// The real binder; the recording stub below forwards each call to it.
		core = ICoreService.Stub.asInterface(host.core.get().onBind(null));
		// Replaces the binding AndroidHost set up, so later bindService calls for CoreService
		// receive this stub.
		shadowOf(host.app).setComponentNameAndServiceForBindService(new ComponentName(host.app, CoreService.class),
				new ICoreService.Stub() {
					public boolean scanAndIndex(boolean bool, IAsyncServiceCallback callBack) throws RemoteException {
						return core.scanAndIndex(bool, callBack);
					}

					public boolean getIndexStatus() throws RemoteException {
						return core.getIndexStatus();
					}

					public void query(String queryStr, IAsyncServiceCallback callBack) throws RemoteException {
						core.query(queryStr, callBack);
					}

					public void notify(MyMap map) throws RemoteException {
						// Recorded before forwarding, so the batch is already in the list by the
						// time CoreService handles it.
						batches.add(map.getMap());
						core.notify(map);
					}
				});
		// Ensure only records start requests; serve then creates and starts the services.
		DaemonIssuer.Ensure(host.app);
		host.serve();
	}

	private void awaitSearch(String word, String titles) {
		// Waits until the titles match, then asserts, so a timeout fails with the last answer
		// shown.
		host.await(() -> host.search(word).equals(titles));
		assertEquals(word, titles, host.search(word));
	}

	private void awaitBatch(int count) {
		assertTrue("batch " + count, host.await(() -> batches.size() >= count));
	}

	@Test
	public void scanIndexesSupportedFilesAndSavesMap() throws Exception {
		awaitBatch(1);
		Map<String, Integer> expected = new HashMap<String, Integer>();
		for (File f : new File[] { a, b, c })
			expected.put(f.getAbsolutePath(), 0);
		// The first batch asks to index (code 0) exactly the three supported files; the hidden
		// file and the PNG are absent.
		assertEquals(expected, batches.get(0));
		awaitSearch("granite", "a.txt");
		awaitSearch("basalt", "b.html");
		awaitSearch("quartz", "c.pdf");
		// The saved map file is read only after shutdown has ended the services.
		host.shutdown();
		@SuppressWarnings("unchecked")
		Map<String, Long> map = (Map<String, Long>) new ObjectInputStream(new FileInputStream(
				new File(host.app.getFilesDir(), "filemap.ser"))).readObject();
		assertEquals(expected.keySet(), map.keySet());
		// Exactly one cached text exists, which matches the single PDF.
		assertEquals(1, new File(host.app.getFilesDir(), "pdfcache").listFiles(IOHelper.cachefilter).length);
		// Restarts so that tearDown has a running host to shut down.
		start();
	}

	@Test
	public void restartSkipsUnchangedUpdatesChangedAndDeletesRemoved() throws Exception {
		awaitSearch("quartz", "c.pdf");
		host.shutdown();
		TestData.text(a, "granite omega");
		// Moved a minute ahead, so the new modification time is later than the time stored in the
		// map.
		a.setLastModified(System.currentTimeMillis() + 60000);
		b.delete();
		// Drops the first run's batches, so index 0 refers to the restart's batch.
		batches.clear();
		start();
		awaitBatch(1);
		Map<String, Integer> expected = new HashMap<String, Integer>();
		// Only the changed file (1, update) and the removed one (2, delete) are sent; the
		// unchanged c.pdf is left out.
		expected.put(a.getAbsolutePath(), 1);
		expected.put(b.getAbsolutePath(), 2);
		assertEquals(expected, batches.get(0));
		awaitSearch("omega", "a.txt");
		// alpha was only in a.txt's old text, so the update replaced the document instead of
		// adding a second one.
		awaitSearch("alpha", "");
		awaitSearch("basalt", "");
		awaitSearch("quartz", "c.pdf");
	}

	@Test
	public void liveChangesReachCoreInOneBatch() throws Exception {
		awaitSearch("granite", "a.txt");
		int sent = batches.size();
		TestData.text(new File(dir, "x.txt"), "live");
		TestData.text(new File(dir, "y.txt"), "live");
		awaitSearch("live", "x.txt,y.txt");
		// Two files written close together must arrive in a single batch.
		assertEquals(sent + 1, batches.size());
		TestData.text(new File(dir, "x.txt"), "changed");
		awaitSearch("changed", "x.txt");
		awaitSearch("live", "y.txt");
		new File(dir, "y.txt").delete();
		awaitSearch("live", "");
		// Written at once, before the new folder's observer has started.
		new File(dir, "newdir").mkdir();
		TestData.text(new File(dir, "newdir/z.txt"), "nested");
		awaitSearch("nested", "z.txt");
	}

	@Test
	public void secondStartLeavesOneWatcher() throws Exception {
		awaitBatch(1);
		// A second start command on the running ObserverService; batch 2 shows that it scanned
		// again.
		host.observer.startCommand(0, 100);
		awaitBatch(2);
		host.observer.destroy();
		host.observer = null;
		TestData.text(new File(dir, "after.txt"), "unwatched");
		long end = System.currentTimeMillis() + 3000;
		host.await(() -> System.currentTimeMillis() > end);
		// A watcher left running would see the file and bind CoreService again to send it.
		assertTrue(shadowOf(host.app).getBoundServiceConnections().isEmpty());
	}

	@Test
	public void waitingForTasksLeavesMainThreadFree() throws Exception {
		awaitSearch("granite", "a.txt");
		CountDownLatch held = new CountDownLatch(1);
		// A commit that takes four seconds: the writer's lock is held that long.
		Thread slow = new Thread(() -> {
			// Holds the IndexUpdater class lock from another thread.
			synchronized (IndexUpdater.class) {
				held.countDown();
				try {
					Thread.sleep(4000);
				} catch (InterruptedException e) {
				}
			}
		});
		slow.start();
		// Waits until the lock is taken before sending the empty batch.
		held.await();
		core.notify(new MyMap(new HashMap<String, Integer>()));
		long start = System.nanoTime();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		// Idling two seconds of looper time must take under two seconds of real time, so nothing
		// posted to the main thread blocks on the held lock.
		assertTrue(System.nanoTime() - start < 2000000000L);
		// Joins so the lock is released before tearDown runs.
		slow.join();
	}

	@Test
	public void tasksKeepTheirPriority() {
		assertEquals(TaskRunnable.HIGH_LEVEL, new QueryRunnable().getPriority());
		assertEquals(TaskRunnable.HIGH_LEVEL, new RenewRequestRunnable().getPriority());
		assertEquals(TaskRunnable.LOW_LEVEL, new CommitRunnable().getPriority());
		// Writes a commit task with NORMAL priority and reads it back, checking that the parcel
		// keeps both its class and its level.
		Parcel parcel = Parcel.obtain();
		new CommitRunnable(TaskRunnable.NORMAL_LEVEL).writeToParcel(parcel, 0);
		parcel.setDataPosition(0);
		Object copy = CommitRunnable.CREATOR.createFromParcel(parcel);
		assertTrue(copy instanceof CommitRunnable);
		assertEquals(TaskRunnable.NORMAL_LEVEL, ((TaskRunnable) copy).getPriority());
	}

	@Test
	public void samePdfBytesAreReadFromTheCache() throws Exception {
		awaitSearch("quartz", "c.pdf");
		File[] cached = new File(host.app.getFilesDir(), "pdfcache").listFiles(IOHelper.cachefilter);
		// Overwrites the cached text of c.pdf, so a byte-identical copy can only be found by
		// cachedword if its text comes from this cache file rather than from parsing.
		TestData.text(cached[0], "cachedword");
		File copy = new File(dir, "copy.pdf");
		Files.copy(c.toPath(), copy.toPath());
		awaitSearch("cachedword", "copy.pdf");
	}

	@Test
	public void scanAndIndexEmptiesMapAndIndex() throws Exception {
		awaitSearch("granite", "a.txt");
		// A query sent right after each rebuild request answers: no commit meets the writer closed.
		for (int round = 0; round < 10; round++) {
			final CountDownLatch answered = new CountDownLatch(1);
			// Each round sends a rebuild request and then a query at once; the query must still be
			// answered within five seconds.
			core.scanAndIndex(true, null);
			core.query("granite", new IAsyncServiceCallback.Stub() {
				public void onWorkerThreadComplete(int type, List<ResultHolder> list) {
					answered.countDown();
				}
			});
			assertTrue("round " + round, answered.await(5, TimeUnit.SECONDS));
		}
		awaitSearch("granite", "");
		awaitSearch("quartz", "");
		host.shutdown();
		Object map = new ObjectInputStream(new FileInputStream(new File(host.app.getFilesDir(), "filemap.ser"))).readObject();
		// After the rebuild the saved map is empty, just as the searches above find nothing.
		assertEquals(new HashMap<String, Long>(), map);
		start();
	}

	@Test
	public void failedTaskIsRetried() throws Exception {
		awaitSearch("granite", "a.txt");
		// Outside the watched folder, so only the retry can index it.
		File late = new File(dir.getParentFile(), "late.pdf");
		HashMap<String, Integer> ops = new HashMap<String, Integer>();
		ops.put(late.getAbsolutePath(), 0);
		// Asks to index a file that does not exist yet, so the first attempt cannot read it.
		core.notify(new MyMap(ops));
		// Gives that first attempt a second to run before the file is written.
		Thread.sleep(1000);
		TestData.pdf(late, "tardy");
		awaitSearch("tardy", "late.pdf");
	}

	@Test
	public void wordFilesAreIndexedWhenCalled() throws Exception {
		File docx = new File(dir, "report.docx");
		// A minimal docx: a zip whose word/document.xml holds one paragraph with one word.
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(docx))) {
			zip.putNextEntry(new ZipEntry("word/document.xml"));
			zip.write(("<w:document xmlns:w=\"urn:w\"><w:body><w:p><w:r><w:t>feldspar</w:t></w:r></w:p>"
					+ "</w:body></w:document>").getBytes("UTF-8"));
		}
		// Called directly on this thread, since the factory returns no parser for .docx.
		new DocParserRunnable(docx.getPath(), TaskRunnable.REQUEST_INDEX).call();
		File doc = TestData.text(new File(dir, "memo.doc"), "not a Word file");
		// A .doc whose bytes are not a Word file; the call must still leave no descriptor open on
		// it.
		new DocParserRunnable(doc.getPath(), TaskRunnable.REQUEST_INDEX).call();
		assertEquals(0, openHandles(docx) + openHandles(doc));
		awaitSearch("feldspar", "report.docx");
	}

	/** How many of this process's descriptors are open on the file. */
	private static int openHandles(File file) throws IOException {
		int open = 0;
		// Each entry in /proc/self/fd is a link to what that descriptor has open, so this count
		// only works where /proc exists, as on Linux.
		for (File fd : new File("/proc/self/fd").listFiles()) {
			try {
				// Link targets are resolved paths, hence the comparison with the canonical path.
				if (Files.readSymbolicLink(fd.toPath()).toString().equals(file.getCanonicalPath()))
					open++;
			} catch (IOException e) {
				// closed meanwhile
			}
		}
		return open;
	}

	@Test
	public void parserIsChosenByExtension() {
		// Extension matching ignores case: .PDF still gives the PDF parser.
		assertTrue(ParserFactory.getParserRunnable("/d/x.PDF", 0) instanceof PdfParserRunnable);
		assertTrue(ParserFactory.getParserRunnable("/d/x.txt", 1) instanceof PlainRunnable);
		assertTrue(ParserFactory.getParserRunnable("/d/x.html", 2) instanceof PlainRunnable);
		// The factory returns no parser for images, nor for .docx.
		assertNull(ParserFactory.getParserRunnable("/d/x.png", 0));
		assertNull(ParserFactory.getParserRunnable("/d/x.docx", 0));
	}
}
