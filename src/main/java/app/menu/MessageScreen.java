/*
 * Sprite subclass built from a name: the constructor passes a fixed byte to the Sprite constructor
 * and keeps the name.
 */
package app.menu;

import game.Sprite;

// 特效动画：按名称加载 /ani/<name>.ani 的精灵（法术效果、表情气泡）
public final class MessageScreen extends Sprite {

	public MessageScreen(String name) {
		super((byte) 5);
		this.name = name;
	}
}
