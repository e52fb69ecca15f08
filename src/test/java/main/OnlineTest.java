package main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Hashtable;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import app.service.AppUtil;
import game.GameState;
import game.Hero;
import net.HttpRequest;

public class OnlineTest {

	@BeforeClass
	public static void boot() throws Exception {
		Phone.boot();
	}

	/* The next test starts without the chapter-4 gift of double money. */
	@After
	public void giveBack() throws Exception {
		Field gift = GameState.class.getDeclaredField("tierOne");
		gift.setAccessible(true);
		gift.setInt(null, 1);
	}

	private static byte[] post(String path, String body) {
		Hashtable headers = new Hashtable();
		headers.put("Content-Type", "application/x-www-form-urlencoded");
		Hashtable result = HttpRequest.execute(new HttpRequest("http://127.0.0.1:" + Phone.serverPort + "/" + path, "POST", body, headers), true, null);
		assertEquals(200, ((Integer) result.get("respCode")).intValue());
		return (byte[]) result.get("data");
	}

	/* The scholar's upload (kind 50) asks to sign in; registering on the prompt signs in and uploads the save.
	   Stored as the chapter-4 save, it comes back through 下载第四章存档 and starts a game with its levels. */
	@Test
	public void anUploadedSaveComesBackThroughTheChapterFourDownload() throws Exception {
		try {
			RecordStore.deleteRecordStore("snsAccount");		// no one signed in yet
		} catch (RecordStoreNotFoundException e) {
		}
		Phone.newGame();
		Hero hero = GameState.activeEntries[0];
		hero.addStat((byte) 1, 1000);
		int level = hero.getStat(0);
		assertTrue(level > 1);
		Phone.startScript((short) 22);
		Phone.pressUntil("the sign-in prompt", 53, new Phone.Condition() {
			public boolean holds() {
				return Phone.screen() instanceof Form;
			}
		});
		Form form = (Form) Phone.screen();
		((TextField) form.get(0)).setString("uploader");
		((TextField) form.get(1)).setString("pw");
		Phone.command("注册");
		Phone.finishScript();
		assertEquals("uploader", AppUtil.readCredentials()[0]);
		byte[] save = post("gs/downstore.do", "gamecode=0118&saveid=swd5&u=uploader&p=pw");
		assertTrue("status", new DataInputStream(new ByteArrayInputStream(save)).readInt() >= 0);
		HttpRequest.execute(new HttpRequest("http://127.0.0.1:" + Phone.serverPort + "/gs/upstore.do?gamecode=0117&saveid=swd4&u=uploader&p=pw",
				"POST", Arrays.copyOfRange(save, 4, save.length), null), true, null);

		Phone.toTitle();
		Phone.press(53);
		Phone.press(56);
		Phone.press(53);
		Phone.press(53);
		Phone.waitForMap();
		Phone.finishScript();
		assertEquals(level, GameState.activeEntries[0].getStat(0));
		assertEquals("the double-money gift", 2, GameState.getTierOne());
	}
}
