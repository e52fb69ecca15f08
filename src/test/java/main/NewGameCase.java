package main;

import org.junit.Before;
import org.junit.BeforeClass;

/** Base of the tests that start every case from 新开游戏 on map 401. */
public abstract class NewGameCase {

	@BeforeClass
	public static void boot() throws Exception {
		Phone.boot();
	}

	@Before
	public void newGame() throws Exception {
		Phone.newGame();
	}
}
