/*
 * Runs scripted game events one step per call: execute dispatches on the node's numeric kind to
 * move or animate map sprites, steer the camera, show dialogs and menus, change the party,
 * inventory, counters and screen effects, or run child nodes. Nodes that act at once set state and
 * call finish in the same call. Multi-call nodes keep their progress in the second, steps, pass
 * and arg fields, and the caller keeps calling execute until they finish. Composite kinds walk
 * their children in order through advanceSubtasks, all together through runParallel, or pick one
 * through runBranch and runChoice. Save upload builds a byte payload from GameState and a
 * PlayerSave and posts it with HttpRequest.
 */
package app.script;

import app.anim.AnimationPlayer;
import app.anim.AnimationSet;

import app.inventory.BaseItem;

import app.menu.ExchangeScreen;
import app.menu.MessageScreen;
import app.menu.SellScreen;
import app.menu.ShopScreen;
import app.menu.SlotMenu;

import app.screen.BattleScene;
import app.screen.BattleScreen;
import app.screen.MenuScreen;
import app.screen.MenuScreen2;

import app.service.AppUtil;

import app.ui.Dialog;
import app.ui.Screen;
import app.ui.StackContainer;

import app.util.UiUtils;

import game.GameState;
import game.Hero;
import game.Monster;
import game.PlayerSave;
import game.Sprite;

import net.HttpRequest;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;

import main.GameScreen;
import main.MainMIDlet;

/**
 * One script node whose meaning is set by kind. The same fields (mode, flag, repeat, arg1 to arg4,
 * value, extra, name, text) are read differently by each kind, so a node built for one kind must
 * carry the fields that kind's branch reads.
 */
public final class ActionTask extends ScriptNode {

    /**
     * Option labels for the save menu. Case 70 compares the chosen title with the first entry, so
     * the text here and in that comparison must stay identical.
     */
    private static String[] saveOptions = {"存档", "返回"};
    /**
     * Labels for the achievement upload prompt. Case 48 uploads only when the chosen title equals
     * the first entry.
     */
    private static String[] achievementOptions = {"上传成就", "不用了"};
    /**
     * Labels for the shop prompt. Case 40 opens the buy screen for the first entry and the sell
     * screen for the second, and does nothing for any other title.
     */
    private static String[] shopOptions = {"购买", "卖出", "离开"};
    /**
     * Labels for the purchase prompt in case 38. Only a title equal to the first entry continues
     * to the purchase.
     */
    private static String[] unlockOptions = {"开启!", "不用了"};

    public ActionTask(int kind) {
        super(kind);
    }

    /**
     * Advances this node by one step. A finished node returns at once, so callers may keep calling
     * it. Kinds without their own branch simply finish with no effect.
     */
    public final void execute() {
        if (this.isFinished()) {
            return;
        }
        ActionTask task;
        ActionTask target;
        switch (this.kind) {
            // Kind 66: only the node that GameState.runningScript points to runs its children
            // here. Any other instance stores itself as GameState.taskScript and finishes.
            case 66: {
                if (GameState.runningScript != this) {
                    GameState.taskScript = this;
                    this.finish();
                    return;
                }
                if (this.advanceSubtasks()) {
                    this.finish();
                }
                return;
            }
            // Kind 8: makes the camera follow the sprite whose id is mode, by setting camera mode
            // 1 and focusId. When that sprite is missing, the camera is left as it is.
            case 8: {
                task = this;

                Sprite sp = GameState.currentMap.findSprite((short) task.mode);
                if (sp == null) {
                    task.finish();
                    return;
                }
                GameState.cameraMode = 1;
                GameState.focusId = (short) task.mode;
                task.finish();
                return;
            }
            // Kind 70: the node is marked finished before the dialog, so whatever the player picks
            // it will not run again. Choosing the save entry opens a SlotMenu inside a container
            // centred on the screen.
            case 70: {

                task = this;
                task.finish();
                Dialog dialog = Dialog.createList(saveOptions, (byte) 0, (byte) 1, true);
                if (dialog.run() == 1) {
                    String answer = dialog.getTitle();
                    if (answer.equals("存档")) {
                        // Centres the container. For example, a 240 pixel wide screen with a 176
                        // pixel wide game area gives x = (240 - 176) / 2 = 32; y is worked out the
                        // same way from the heights.
                        int x = (GameScreen.screenWidth - GameScreen.width) / 2;
                        int y = (GameScreen.screenHeight - GameScreen.height) / 2;
                        StackContainer stack = new StackContainer(x, y, GameScreen.width, GameScreen.height);
                        SlotMenu slotMenu = new SlotMenu();
                        stack.addPanel(slotMenu);
                        stack.run();
                    }
                }

                return;
            }
            // Kind 40: shop prompt. Buying needs ScriptNode.indices to hold the goods list before
            // this node runs; with no list, the buy choice returns without opening a screen.
            case 40: {

                ActionTask task1;
                task1 = this;
                task1.finish();

                Dialog dialog = Dialog.createList(shopOptions, (byte) 0, (byte) 1, true);
                int a = dialog.run();
                // A result of 1 from run is taken as a confirmed pick, after which getTitle
                // returns the chosen label.
                if (a == 1) {
                    String answer = dialog.getTitle();

                    int x = (GameScreen.screenWidth - GameScreen.width) / 2;
                    int y = (GameScreen.screenHeight - GameScreen.height) / 2;
                    StackContainer stack = new StackContainer(x, y, GameScreen.width, GameScreen.height);
                    if (answer.equals("购买")) {
                        if (ScriptNode.indices == null || ScriptNode.indices.length == 0) {
                            return;
                        }
                        ExchangeScreen exchangeScreen = new ExchangeScreen(ScriptNode.indices);
                        stack.addPanel(exchangeScreen);
                    } else {
                        if (!answer.equals("卖出")) {
                            return;
                        }
                        SellScreen sellScreen = new SellScreen();
                        stack.addPanel(sellScreen);
                    }
                    stack.run();
                }

                // The goods list is cleared so that a later shop node does not see these entries.
                ScriptNode.indices = null;

                return;
            }
            // Kind 1: talk dialog with a portrait. The set named "head_r" plus mode is first
            // looked up among loaded sets and is loaded and registered only when missing, so
            // repeated dialogs share one copy. repeat picks the sequence inside the set.
            case 1: {
                target = this;
                AnimationSet headSet = GameState.findLoadedAnimation("head_r" + target.mode);
                if (headSet == null && (headSet = AnimationSet.load("head_r" + target.mode)) != null) {
                    GameState.addAnimation(headSet);
                }
                AnimationPlayer head = null;
                if (headSet != null) {
                    head = headSet.getSequence(target.repeat);
                }
                Dialog dialog = null;
                // With arg1 0, the text is replaced by the label of sprite arg2 when that sprite
                // exists; otherwise the node's own text is kept.
                if (target.arg1 == 0) {
                    Sprite sprite = GameState.currentMap.findSprite(target.arg2);
                    if (sprite != null)
                        target.text = sprite.label;
                }

                // run is called before finish, so the node ends only after the dialog returns.
                dialog = Dialog.createLabeled(target.name, target.text,
                        head, target.flag);
                dialog.run();
                target.finish();
                return;
            }
            case 2:
                this.runChoice();
                return;
            // Kind 5: moves sprite arg1 with moveBy(mode, arg2) each call, for arg3 tiles. The
            // first call, with second at 0, does the setup. The sprite's kind is 0 while it moves
            // and 1 afterwards.
            case 5: {
                target = this;
                if (target.second == 0) {
                    target.target = GameState.currentMap.findSprite(target.arg1);
                    if (target.target == null) {
                        target.finish();
                        return;
                    }
                    // A step of 0 becomes 4, which also keeps the division below from dividing by
                    // zero.
                    if (target.arg2 == 0)
                        target.arg2 = 4;
                    // Number of calls needed: tiles times 16 pixels, divided by the step. For
                    // example, arg3 = 3 and arg2 = 4 give 48 / 4 = 12 calls. Integer division
                    // drops any remainder.
                    target.steps = (target.arg3 << 4) / target.arg2;
                    // A fixed sprite keeps its facing. Otherwise flag sets the facing, with true
                    // while moving and false at the end.
                    if (!target.target.fixed)
                        target.target.setDirection(target.flag, true);
                    target.target.setSpeed(target.flag);
                    target.target.kind = 0;
                }
                target.target.moveBy(target.mode, target.arg2);
                target.second++;
                // second counts the calls already moved; once it reaches steps the move ends.
                if (target.second >= target.steps) {
                    target.target.kind = 1;
                    target.finish();
                    if (!target.target.fixed)
                        target.target.setDirection(target.flag, false);

                }
                return;
            }
            // Kind 7: camera scroll. The first call computes the target scroll into value and
            // extra. Later calls move the map toward it in the way chosen by the high nibble of
            // mode, and the node finishes once both scroll axes match.
            case 7: {
                target = this;
                if (target.second == 0) {
                    // Low nibble 2 centres on sprite arg2; its position plus 8 is the sprite's
                    // middle. Without that sprite, the target is the current scroll, so the axes
                    // already match.
                    if ((target.mode & 0xf) == 2) {
                        Sprite sp = GameState.currentMap.findSprite(target.arg2);
                        if (sp != null) {
                            target.value = sp.posX + 8
                                    - GameScreen.halfScreenWidth;
                            target.extra = sp.posY - 8
                                    - GameScreen.halfScreenHeight;
                        } else {
                            target.value = GameState.currentMap.scrollX;
                            target.extra = GameState.currentMap.scrollY;
                        }
                    } else {
                        // Otherwise value and extra are tile coordinates, turned into a centred
                        // scroll. For example, tile 10 with halfScreenWidth 120 gives 160 + 8 -
                        // 120 = 48.
                        target.value = (target.value << 4) + 8
                                - GameScreen.halfScreenWidth;
                        target.extra = (target.extra << 4) + 8
                                - GameScreen.halfScreenHeight;
                    }
                    GameState.cameraMode = 2;
                    // keep the camera inside the map
                    if (target.value < 0)
                        target.value = 0;
                    else if (target.value + GameScreen.screenWidth > GameState.currentMap
                            .getPixelWidth())
                        target.value = GameState.currentMap.getPixelWidth()
                                - GameScreen.screenWidth;
                    // Vertical clamp, for example: with a map 480 pixels high and a screen 320
                    // high, extra 200 becomes 480 - 320 = 160.
                    if (target.extra < 0)
                        target.extra = 0;
                    else if (target.extra + GameScreen.screenHeight > GameState.currentMap
                            .getPixelHeight())
                        target.extra = GameState.currentMap.getPixelHeight()
                                - GameScreen.screenHeight;
                    // second moves past 0 so the target is computed only once.
                    target.second++;
                }
                // High nibble 1 uses slideTo, 2 uses approachScroll with arg1, and 3 sets the
                // scroll directly. Any other value leaves the scroll alone, so the node finishes
                // only if the map already sits at the target.
                switch (target.mode >> 4 & 0xf) {
                    case 1:
                        GameState.currentMap.slideTo(target.value, target.extra);
                        break;

                    case 2:
                        GameState.currentMap.approachScroll(target.value, target.extra,
                                target.arg1);
                        break;

                    case 3:
                        GameState.currentMap.scrollX = target.value;
                        GameState.currentMap.scrollY = target.extra;
                        break;
                }
                if (GameState.currentMap.scrollY == target.extra
                        && GameState.currentMap.scrollX == target.value) {
                    // With low nibble 2 and flag 1, the camera then keeps following that sprite
                    // through camera mode 1 and focusId.
                    if ((target.mode & 0xf) == 2 && target.flag == 1) {

                        Sprite sp = GameState.currentMap.findSprite(target.arg2);
                        if (sp != null) {
                            GameState.cameraMode = 1;
                            GameState.focusId = target.arg2;
                        }
                    }
                    target.finish();
                }
                return;
            }
            // Kind 28: ends this node, its parent and its parent's parent, so the enclosing blocks
            // stop too. Both ancestors must exist.
            case 28: {
                target = this;
                target.finish();
                target.parent.finish();
                target.parent.parent.finish();
                return;
            }
            // Kind 29: moves the preset target sprite toward pixel (arg2, arg3) with
            // UiUtils.stepToward and step arg1 on each axis, and shows it on the first call.
            // target is not looked up here, so it must already be set on the node.
            case 29: {
                target = this;
                if (target.second == 0) {
                    target.target.visible = true;
                    target.second++;
                }
                target.target.posX = UiUtils.stepToward(target.target.posX,
                        target.arg2, target.arg1);

                target.target.posY = UiUtils.stepToward(target.target.posY,
                        target.arg3, target.arg1);
                if (target.target.posX == target.arg2
                        && target.target.posY == target.arg3) {

                    // With mode 1, the sprite is hidden and removed from MenuScreen's buttons once
                    // it arrives.
                    if (target.mode == 1) {
                        target.target.visible = false;
                        MenuScreen.removeButton(target.target);
                    }
                    target.finish();
                }
                return;
            }
            // Kind 10: plays animation arg2 (with loop setting mode) on sprite arg1, or on a
            // preset target, mirrored when value is 1, then waits for it to end.
            case 10: {
                target = this;
                switch (target.second) {
                    case 0: {

                        if (target.target == null) {
                            target.target = GameState.currentMap
                                    .findSprite(target.arg1);
                        }

                        if (target.target != null
                                && target.target.animationSet != null) {
                            target.target.setAnimation(target.arg2,
                                    target.mode);

                            // A sprite without the requested animation ends the node.
                            if (target.target.animation == null) {
                                target.finish();
                                return;
                            }

                            if (target.value == 1) {
                                target.target.animation.setMirrored(true);

                            } else {
                                target.target.animation.setMirrored(false);
                            }

                            target.second++;
                        } else {
                            target.finish();
                            return;
                        }
                        // mode -1 ends the node right after the animation starts.
                        if (target.mode == -1) {
                            target.finish();
                            target.second++;
                        }
                        break;
                    }

                    case 1:
                        break;

                    default:
                        return;
                }
                // Once the animation is done and extra is not 1, the sprite switches to animation
                // arg3 with loop -1, unless its current animation reports a loop count of -1. Case
                // 38 builds such a node with arg3 1 and extra 0.
                if (target.target.isAnimationDone()) {
                    target.finish();
                    target.second++;
                    if (target.extra != 1) {
                        if (target.target.animation != null
                                && target.target.animation
                                .getLoopCount() == -1)
                            return;
                        target.target.setAnimation(target.arg3, -1);
                    }
                }
                return;
            }
            // Kind 65: shows the "m_face" bubble over sprite mode (read as unsigned) for one
            // animation run; flag selects the animation.
            case 65: {

                target = this;
                if (target.second == 0) {
                    Sprite sprite = GameState.currentMap.findSprite(UiUtils.toUnsigned(target.mode));
                    if (sprite == null) {
                        target.finish();
                        return;
                    }

                    target.target = new MessageScreen("m_face");
                    target.target.loadAnimationSet();
                    if (target.target == null
                            || target.target.animationSet == null) {
                        target.finish();
                        return;
                    }

                    MenuScreen.addButton(target.target);
                    target.target.visible = true;
                    target.target.setAnimation(target.flag, 0);
                    // Screen position is the sprite's map position minus the scroll, shifted 8
                    // pixels right and 32 up so the bubble sits above the sprite.
                    target.target.posX = sprite.posX
                            - GameState.currentMap.scrollX + 8;
                    target.target.posY = sprite.posY - 32
                            - GameState.currentMap.scrollY;
                    target.second = 1;
                }

                // The bubble is ticked on every call. When its run ends, it is removed and its
                // animation set dropped, so the next node builds a fresh one.
                target.target.tick();
                if (target.target.isAnimationDone()) {

                    target.finish();
                    MenuScreen.removeButton(target.target);
                    target.target.animationSet = null;
                    target.target = null;
                }
                return;
            }
            // Kind 39: plays a standalone animation from the set named name, with mode and flag
            // selecting it.
            case 39: {
                target = this;
                if (target.second == 0) {

                    target.target = new MessageScreen(target.name);
                    target.target.loadAnimationSet();
                    target.target.setAnimation(target.mode, target.flag);
                    if (target.target == null
                            || target.target.animation == null) {
                        target.finish();
                        return;
                    }

                    MenuScreen.addButton(target.target);
                    target.target.visible = true;
                    // repeat 0 places it at map pixel (arg2, arg3) converted to screen space.
                    // repeat 1 places it at screen pixel (arg2, arg3). Other values keep the
                    // position the new object starts with.
                    if (target.repeat == 0) {
                        if (GameState.currentMap == null) {
                            target.finish();
                            return;
                        }
                        target.target.posX = target.arg2
                                - GameState.currentMap.scrollX;
                        target.target.posY = target.arg3
                                - GameState.currentMap.scrollY;
                    } else {
                        if (target.repeat == 1) {
                            target.target.posX = target.arg2;

                            target.target.posY = target.arg3;
                        }
                    }
                    // Setup returns without ticking, so the first tick happens on the next call.
                    target.second++;
                    return;
                }
                target.target.tick();
                if (target.target.isAnimationDone()) {
                    target.finish();
                    MenuScreen.removeButton(target.target);
                    target.target.animationSet = null;
                    target.target = null;
                }
                return;
            }
            // Kind 6: turns sprite mode to facing flag and sets its speed from the same value, all
            // in one call.
            case 6: {
                target = this;

                target.target = GameState.currentMap.findSprite((short) target.mode);

                if (target.target != null) {
                    target.target.setDirection(target.flag, false);
                    target.target.setSpeed(target.flag);
                }

                target.finish();
                return;
            }
            case 35: {
                changeParty();
                return;
            }
            // Kind 14: updates the actor with id arg1. The low three bits of mode set visible,
            // blocking and enabled. For example, mode 5 (binary 101) gives visible, not blocking,
            // enabled.
            case 14: {
                target = this;
                target.finish();
                Monster monster = GameState.currentMap.findActorById(target.arg1);
                if (monster != null) {

                    monster.visible = (target.mode & 1) != 0;
                    monster.blocking = (target.mode >> 1 & 1) != 0;
                    monster.enabled = (target.mode >> 2 & 1) != 0;

                    // The name changes only when the new name is not empty and the current name
                    // does not already end with it. Clearing the animation lets the visibility
                    // check below load the set for the new name.
                    if ((target.name != null) && (monster.name != null)) {
                        if ((!monster.name.endsWith(target.name))
                                && (!target.name.equals(""))) {
                            monster.clearAnimation();
                            monster.name = target.name;
                        }
                    }

                    // A visible actor without graphics loads them and shows its facing animation;
                    // a hidden one drops them.
                    if (monster.visible && monster.animationSet == null) {
                        monster.loadAnimationSet();
                        monster.setAnimation(monster.facing, -1);
                    } else if (!monster.visible) {
                        monster.clearAnimation();
                    }
                    // -1 keeps the current coordinate. Any other value is a tile converted to
                    // pixels, so tile 5 becomes 80.
                    if (target.arg2 != -1) {
                        monster.posX = (target.arg2) << 4;
                    }
                    if (target.arg3 != -1) {
                        monster.posY = (target.arg3) << 4;
                    }
                    // flag 4 keeps the current mode and repeat 2 keeps the AI state. With repeat
                    // 1, the ranges also come from value and extra.
                    if (target.flag != 4) {
                        monster.setMode(target.flag);
                    }
                    if (target.repeat != 2) {
                        monster.setAiState(target.repeat);
                        if (target.repeat == 1) {

                            monster.setRangeX((short) target.value);

                            monster.setRangeY((short) target.extra);

                        }

                    }
                }
                return;
            }
            // Kind 64: walks sprite mode to a tile next to sprite flag. arg2 picks the side (0
            // adds arg3 to x, 1 subtracts it, 2 adds it to y, 3 subtracts it) and arg3 is the
            // distance in tiles.
            case 64: {
                target = this;
                if (target.second == 0) {
                    target.target = GameState.currentMap.findSprite((short) target.mode);
                    Sprite anchor = GameState.currentMap.findSprite((short) target.flag);
                    if (target.target == null || anchor == null) {
                        target.finish();
                        return;
                    }

                    int tx = anchor.getTileX();
                    int ty = anchor.getTileY();
                    switch (target.arg2) {
                        case 0:
                            tx += target.arg3;
                            break;
                        case 1:
                            tx -= target.arg3;
                            break;
                        case 2:
                            ty += target.arg3;
                            break;
                        case 3:
                            ty -= target.arg3;
                            break;
                    }
                    // findPath returns the moves as bytes. When it returns null, the sprite is
                    // placed on the tile directly and the arrival steps run in the same call.
                    byte[] opList = GameState.currentMap.findPath(target.target.getTileX(), target.target.getTileY(), tx, ty);
                    if (opList == null) {
                        target.target.posX = tx << 4;
                        target.target.posY = ty << 4;
                        target.target.setDirection(target.repeat, false);
                        if (target.arg4 == 1) {
                            target.target.visible = false;
                            target.target.blocking = true;
                            target.target.enabled = false;
                        }
                        target.finish();
                        return;
                    }
                    // ScriptNode.fromBytes turns the moves into child nodes, which advanceSubtasks
                    // then runs in order on later calls.
                    target.children = ScriptNode.fromBytes(
                            opList, target.target, target.arg1);

                    target.second++;
                    return;
                }

                // On arrival the sprite faces repeat. With arg4 1 it is also hidden, set blocking
                // and disabled, the same as in the direct-placement path.
                if (target.advanceSubtasks()) {

                    target.target.setDirection(target.repeat, false);
                    if (target.arg4 == 1) {
                        target.target.visible = false;
                        target.target.blocking = true;
                        target.target.enabled = false;
                    }
                    target.finish();
                }
                return;
            }

            // Kind 32: walks sprite arg1 to tile (arg2, arg3) and faces it toward mode on arrival.
            // Without a path, the sprite is placed there at once.
            case 32: {

                target = this;
                switch (target.second) {
                    case 0: {

                        target.target = GameState.currentMap.findSprite(target.arg1);
                        if (target.target == null) {
                            target.finish();
                        } else {
                            byte[] opList = GameState.currentMap.findPath(target.target.getTileX(), target.target.getTileY(),
                                    target.arg2, target.arg3);
                            if (opList == null) {
                                target.target.posX = target.arg2 << 4;
                                target.target.posY = target.arg3 << 4;
                                target.target.setDirection(target.mode, false);
                                target.finish();
                            } else {
                                target.children = ScriptNode.fromBytes(
                                        opList, target.target, (short) target.flag);
                            }
                        }

                        // Only a node still running moves on to the walking phase. A second value
                        // above 1 ends the node.
                        if (!target.isFinished()) {
                            target.second = 1;
                            break;
                        }
                        return;
                    }
                    case 1:
                        break;

                    default:
                        target.finish();
                        return;
                }

                if (!target.advanceSubtasks()) {
                    return;
                }
                target.target.setDirection(target.mode, false);
                target.finish();
                return;
            }
            // Kind 50: syncs the local save, then uploads it only when a third credential entry
            // exists and is not blank. The outcome is shown in a timed message.
            case 50: {

                target = this;
                target.finish();

                AppUtil.syncSave(MainMIDlet.instance, GameScreen.instance, "0118");

                boolean uploadSave = true;

                String[] texts = AppUtil.readCredentials();
                if ((texts.length < 3) || (texts[2] == null) || (texts[2].trim().length() == 0)) {
                    uploadSave = false;
                }
                String hint = null;
                if (uploadSave) {
                    if (uploadSave()) {
                        hint = "上传存档成功!";
                    } else {
                        hint = "上传存档失败!";
                    }
                } else {
                    hint = "未登陆,上传存档失败!";
                }

                Dialog dialog = Dialog.createTimed(hint, 3000);
                dialog.run();
                return;
            }
            // Kind 68: shows the current achievement points in a timed message.
            case 68: {
                target = this;
                target.finish();
                Dialog dialog = Dialog.createTimed("你的成就值达到了:" + GameState.achievementPoints, 3000);
                dialog.run();
                return;
            }
            // Kind 48: shows the achievement points, then offers an upload. text, name and the
            // point total are passed to AppUtil.uploadAchievement.
            case 48: {
                target = this;
                target.finish();
                Dialog dialog = Dialog.createTimed("你的成就值达到了:" + GameState.achievementPoints, 3000);
                dialog.run();
                dialog = Dialog.createList(achievementOptions, (byte) 0, (byte) 1, true);
                int a = dialog.run();
                if (a == 1) {
                    String title = dialog.getTitle();
                    if (title.equals("上传成就")) {
                        AppUtil.uploadAchievement(MainMIDlet.instance, GameScreen.instance, target.text, "0118", String.valueOf(GameState.achievementPoints), target.name);
                    }
                }
                return;
            }
            // Kind 26: mode 0 shows name through Dialog.createTimed and mode 1 through
            // Dialog.createMessage. Any other mode finishes without showing anything.
            case 26: {
                target = this;
                Screen dialog = null;
                switch (target.mode) {
                    case 0:
                        dialog = Dialog.createTimed(
                                target.name, 4000);
                        break;
                    case 1:
                        dialog = Dialog.createMessage(
                                target.name);
                        break;
                    default:
                        target.finish();
                        return;
                }
                dialog.run();
                target.finish();
                return;
            }
            // Kind 38: opens a chest. With mode 1 and hasBonusB false, the player is first asked
            // to buy; premium players get it without payment. Declining, or a failed payment, ends
            // the node.
            case 38: {

                task = this;
                if (!GameState.hasBonusB() && task.mode == 1) {
                    Dialog pdialog = Dialog.createTimed("花费2元, 习得万能钥匙技能,可以无限次开启珍贵宝箱", 3000);
                    pdialog.run();

                    Dialog dialog = Dialog.createList(unlockOptions, (byte) 0, (byte) 1, false);
                    int a = dialog.run();
                    if (a != 1) {
                        task.finish();
                        return;
                    }

                    String title = dialog.getTitle();

                    if (!title.equals("开启!")) {
                        task.finish();
                        return;
                    }

                    boolean has = false;


                    if (GameState.isPremium()) {
                        has = true;
                    } else {
                        has = ShopScreen.tryPurchase("习得万能钥匙技能", 9, 0);
                    }

                    if (has) {
                        // A successful purchase grants bonus B, adds item 1001 with count 2,
                        // records the purchase and saves settings. Later chests therefore skip
                        // this prompt.
                        GameState.grantBonusB(true);
                        GameState.addItem(1001, 2);
                        AppUtil.recordPurchase(String.valueOf(9), 0);
                        GameState.saveSettings();
                        pdialog = Dialog.createTimed("谢谢您的支持,已成功习得万能钥匙技能", 3000);
                        pdialog.run();
                    } else {
                        Dialog.createTimed("付费失败!", 3000).run();
                        task.finish();
                        return;
                    }
                }
                // The first call builds four children that run in order: an animation on sprite
                // GameState.lastScriptId, an effect for arg1 and arg2, a timed message, and a kind
                // 14 update whose mode 1 leaves that sprite visible but not blocking or enabled.
                if (task.second == 0) {

                    BaseItem item = GameState.getItem(task.arg1);
                    task.children = new ScriptNode[4];
                    task.children[0] = new ActionTask(10);
                    task.children[0].arg1 = GameState.lastScriptId;
                    task.children[0].arg2 = 2;
                    task.children[0].mode = 0;
                    task.children[0].arg3 = 1;


                    task.children[1] = new ActionTask(36);
                    task.children[1].arg1 = task.arg1;
                    task.children[1].mode = 0;
                    task.children[1].arg2 = task.arg2;

                    task.children[2] = new ActionTask(26);
                    StringBuffer stringBuffer = new StringBuffer();
                    // arg1 -1 builds the message from labels 31 and 32 plus the amount arg2. A
                    // missing item uses label 3 alone. Otherwise labels 31 and 40 surround the
                    // item name and amount.
                    if (task.arg1 == -1) {
                        stringBuffer.append(GameState.labels[31]);
                        stringBuffer.append(GameState.labels[32]);
                        stringBuffer.append(task.arg2);
                    } else if (item == null) {
                        stringBuffer.append(GameState.labels[3]);
                    } else {
                        stringBuffer.append(GameState.labels[31]);
                        stringBuffer.append(item.name);
                        stringBuffer.append(task.arg2);
                        stringBuffer.append(GameState.labels[40]);
                    }
                    task.children[2].name = stringBuffer.toString();
                    task.children[2].mode = 0;

                    task.children[3] = new ActionTask(14);
                    task.children[3].arg1 = GameState.lastScriptId;
                    task.children[3].mode = 1;
                    task.children[3].flag = 0;
                    task.children[3].repeat = 0;
                    task.children[3].arg2 = -1;
                    task.children[3].arg3 = -1;
                    task.second++;
                }

                boolean done = task.advanceSubtasks();

                if (done) {
                    task.finish();
                }

                return;
            }
            // Kind 24: clears the running script. This node itself is never marked finished here.
            case 24: {
                GameState.runningScript = null;
                return;
            }

            // Kind 16: conditional block. mode 0 reads counter flag as unsigned, and mode 1 reads
            // stat flag of the preset hero. repeat 0, 1 and 2 test greater than, equal to and less
            // than value.
            case 16: {
                task = this;
                switch (task.second) {
                    case 0: {
                        int val = -1;
                        switch (task.mode) {
                            case 0:
                                val = UiUtils.toUnsigned(GameState.getCounter(task.flag));
                                break;
                            case 1:
                                if (task.target == null) {
                                    task.finish();
                                    return;
                                }
                                val = ((Hero) task.target).getStat(task.flag);
                                break;
                        }
                        // A repeat other than 0, 1 or 2 leaves suc false. A failed test ends the
                        // node without running its children.
                        boolean suc = false;
                        switch (task.repeat) {
                            case 0:
                                suc = (val > task.value);
                                break;
                            case 1:
                                suc = (val == task.value);
                                break;
                            case 2:
                                suc = (val < task.value);
                                break;
                        }
                        if (!suc) {
                            task.finish();
                            return;
                        }
                        // On success, the children start running on the next call.
                        task.second = 1;
                        return;
                    }
                    case 1:
                        boolean done = task.advanceSubtasks();
                        if (done) {
                            task.finish();
                        }
                }
                return;
            }
            // Kind 17: runs all children side by side.
            case 17: {
                runParallel();
                return;
            }
            // Kinds 4, 18, 19 and 20 run their children in order. 19 and 20 are also the bodies
            // that runBranch picks between.
            case 4:
            case 18:
            case 19:
            case 20: {
                if (this.advanceSubtasks()) {
                    this.finish();
                }
                return;
            }
            // Kind 27 runs its children in order, the same way as the sequence kinds.
            case 27: {
                target = this;
                boolean done = target.advanceSubtasks();
                if (done) {
                    target.finish();
                }
                return;
            }
            // Kind 31: hands a battle scene built from this node to the current state, then runs
            // the children on later calls.
            case 31: {
                target = this;
                if (target.second == 0) {
                    GameScreen.instance.currentState.setNextScreen(BattleScene.fromScript(target));
                    target.second++;
                } else if (target.advanceSubtasks()) {
                    target.finish();
                }
                return;
            }
            // Kind 12 sets counter mode to flag.
            case 12: {
                target = this;
                GameState.setCounter((this.mode), target.flag);
                target.finish();
                return;
            }
            // Kind 34 plays music mode with flag at the current volume.
            case 34: {
                target = this;
                GameState.playMusic((this.mode), (target.flag), (GameState.volume));
                target.finish();
                return;
            }
            // Kind 15: changes a hero through applyModifier(flag, mode, arg2). The hero is the
            // preset target, else active entry arg1, else stored entry arg1; if none is found,
            // nothing happens.
            case 15: {
                target = this;
                target.finish();
                if (target.target == null) {

                    target.target = GameState.findActive(target.arg1);
                    if (target.target == null) {
                        target.target = GameState.findEntryById(target.arg1);
                    }
                    if (target.target == null) {
                        return;
                    }
                }

                Hero player = (Hero) (target.target);
                player.applyModifier(target.flag, target.mode, target.arg2);


                // A hero left dead afterwards gets status 0 applied.
                if (player.isDead()) {
                    player.applyStatus((short) 0);
                }


                return;
            }

            // Kind 57: starts a screen shake with interval mode, frame count flag and amplitude
            // repeat.
            case 57: {
                target = this;
                target.finish();
                GameState.shakeInterval = target.mode;
                GameState.shakeFrames = target.flag;

                GameState.shakeAmplitude = target.repeat;
                return;
            }
            // Kind 58 stops the shake by zeroing its frame count.
            case 58: {
                task = this;
                task.finish();
                GameState.shakeFrames = 0;
                return;
            }
            // Kind 43: checks once whether arg2 of item arg1 can be added and stores the answer in
            // value, so later calls keep the same branch. The matching branch child then runs.
            case 43: {

                ActionTask task1 = this;
                task = task1;
                if (task.second == 0) {
                    boolean canAdd = false;
                    canAdd = GameState.canAddItem(task.arg1, task.arg2);

                    task.value = canAdd ? 1 : 0;
                    task.second++;
                }

                boolean successed = task.runBranch(task.value == 1);
                if (successed) {

                    task.finish();
                }
                return;
            }

            // Kinds 51 and 52 turn the blackout on and off.
            case 51: {
                task = this;
                task.finish();
                GameState.blackout = true;
                return;
            }
            case 52: {
                task = this;
                task.finish();
                GameState.blackout = false;
                return;
            }
            // Kind 56 stops the flash by zeroing its count.
            case 56: {
                task = this;
                task.finish();
                GameState.flashCount = 0;
                return;
            }
            // Kind 55 starts a flash with interval mode, count flag and colour value.
            case 55: {
                target = this;
                target.finish();
                GameState.flashInterval = target.mode;
                GameState.flashCount = target.flag;

                GameState.flashColor = target.value;
                return;
            }
            // Kind 46 switches the current state to a MenuScreen2.
            case 46: {
                target = this;
                GameScreen.instance.currentState.setNextScreen(new MenuScreen2());
                target.finish();
                return;
            }
            // Kind 37: loads map script mode as the only child and runs it. second is raised
            // before the load, so a missing script is not looked up again.
            case 37: {
                ActionTask task1 = this;
                task = task1;
                if (task.second == 0) {
                    task.second++;
                    ScriptNode node = GameState.currentMap.loadScript((short) task.mode);
                    if (node == null) {
                        task.finish();
                        return;
                    }
                    task.children = new ScriptNode[1];
                    task.children[0] = node;
                }

                boolean done = task.advanceSubtasks();
                if (done) {
                    task.finish();
                }
                return;
            }
            // Kind 9: teleport. arg3 of -1, or equal to the current map id, moves the lead party
            // entry to tile (arg1, arg2). Any other map id stores the destination and switches the
            // state to a BattleScreen.
            case 9: {
                target = this;
                if (target.arg3 == -1 || target.arg3 == GameState.currentMap.mapId) {
                    GameState.activeEntries[0].posX = target.arg1 << 4;
                    GameState.activeEntries[0].posY = target.arg2 << 4;
                } else {
                    GameState.targetMapId = target.arg3;
                    GameState.targetTileX = target.arg1;
                    GameState.targetTileY = target.arg2;
                    GameScreen.instance.currentState.setNextScreen(new BattleScreen());
                }
                target.finish();
                return;
            }
            // Kind 62: dialog showing name next to the image resource formed from "/", text and
            // ".png".
            case 62: {
                target = this;
                Dialog dialog = Dialog.createImageText(
                        target.name, "/" + target.text + ".png");
                dialog.run();
                target.finish();
                return;
            }
            // Kind 63 turns sound on when value is 1 and off for any other value.
            case 63: {
                target = this;
                target.finish();
                GameState.soundOn = target.value == 1;
                return;
            }
            // Kind 42 sets whether the party follows its leader.
            case 42: {
                setFollowers();
                return;
            }
            // Kind 60: blinks sprite mode flag times, switching its animation every repeat calls,
            // then restores the facing it had at the start.
            case 60: {
                target = this;
                if (target.second == 0) {
                    target.target = GameState.currentMap.findSprite((short) target.mode);
                    if (target.target == null) {
                        target.finish();
                        return;
                    }
                    target.value = target.target.facing;
                    target.second++;
                    target.arg1 = 0;
                    target.arg2 = 0;
                }
                // arg1 counts calls within a period and arg2 counts switches. With flag 3 and
                // repeat 2, a switch happens on calls 2, 4 and 6, and call 7 restores the facing
                // animation and ends the node.
                if (target.arg2 < target.flag) {
                    target.arg1++;
                    if (target.arg1 < target.repeat) {
                        return;
                    }
                    target.arg1 = 0;
                    if (target.target.animation == null) {
                        target.target.setAnimation(target.value, -1);
                    } else {
                        target.target.setAnimation(-1, -1);
                    }
                    target.arg2++;
                } else {
                    target.target.setAnimation(target.value, -1);
                    target.finish();
                }
                return;
            }
            // Kind 69: trades arg2 of item arg1 for arg4 of item arg3. Both checks run before
            // anything changes, so a failed check leaves the inventory as it was.
            case 69: {
                task = this;
                task.finish();

                // Removal is checked by asking canAddItem about the negated amount.
                boolean has = GameState.canAddItem(task.arg1, -task.arg2);

                if (!has) {
                    Dialog dialog = Dialog.createTimed("数量不足!", 3000);
                    dialog.run();
                    return;
                }
                boolean success = GameState.canAddItem(task.arg3, task.arg4);

                if (!success) {
                    Dialog dialog = Dialog.createTimed("背包已满!", 3000);
                    dialog.run();
                    return;
                }
                GameState.tryUseItem(task.arg1, task.arg2);

                GameState.addItem(task.arg3, task.arg4);

                Dialog dialog = Dialog.createTimed("交易成功!", 3000);
                dialog.run();
                return;
            }
            // Kind 54: spins sprite mode. Each turn applies Sprite.turn with flag, then waits arg1
            // calls. There are repeat times four turns, so repeat 2 gives 8. A repeat of 0 or less
            // ends the node at once.
            case 54: {
                task = this;
                if (task.second == 0) {
                    if (task.repeat <= 0) {
                        task.finish();
                        return;
                    }
                    task.target = GameState.currentMap.findSprite((short) task.mode);
                    if (task.target == null) {
                        task.finish();
                        return;
                    }
                    task.steps = task.repeat << 2;
                    task.arg2 = 0;
                }
                if (task.arg2 <= 0) {
                    byte newDir = Sprite.turn(task.target.speed, task.flag);
                    task.target.setSpeed(newDir);
                    task.target.setDirection(newDir, false);
                    task.arg2 = task.arg1;
                    task.second++;
                } else {
                    task.arg2--;
                }
                if (task.second >= task.steps) {
                    task.finish();
                }
                return;
            }
            // Kind 53: waits arg1 calls. With arg1 3, the node counts to 3 and finishes on the
            // fourth call; with 0 it finishes on the first.
            case 53: {
                task = this;
                if (task.second >= task.arg1) {
                    task.finish();
                    return;
                }
                task.second++;
                return;
            }
            // Kind 49: paid unlock. An item already unlocked counts as owned. Otherwise the
            // purchase is attempted, and a success is remembered and saved. The branch child
            // matching the result then runs.
            case 49: {
                task = this;
                boolean has = false;

                if (GameState.isUnlocked(task.mode)) {
                    has = true;
                } else {
                    has = ShopScreen.tryPurchase(task.name, task.mode, 0);
                    if (has) {
                        ShopScreen.rememberItem(task.mode);
                        GameState.saveSettings();
                    }
                }

                boolean successed = task.runBranch(has);
                if (successed) {

                    task.finish();
                }
                return;
            }
            // Kind 67: adds arg1 to the achievement points through UiUtils.addClamped with the
            // bounds 1000 and 0, and stores the result as a short.
            case 67: {
                target = this;
                GameState.achievementPoints = (short) UiUtils.addClamped(GameState.achievementPoints, target.arg1, 1000, 0);
                target.finish();
                return;
            }
            // Kind 41: applies the stored item source to the preset hero and its targets, then
            // clears the references so the use happens only once.
            case 41: {
                target = this;
                target.finish();
                if (target.source != null) {
                    target.source.use((Hero) (target.target), target.useTarget, target.useTargets);
                    target.source = null;
                    target.useTarget = null;
                    target.useTargets = null;

                }
                return;
            }
            // Kind 36 passes arg1, mode and arg2 to GameState.applyEffect.
            case 36: {
                target = this;
                GameState.applyEffect((target.arg1), target.mode, (target.arg2));
                target.finish();
                return;
            }
            // Kind 71 makes hero mode the party leader.
            case 71: {
                setLeader();
                return;
            }
            // These kinds, like any kind without a branch above, finish without doing anything.
            case 25:
            case 30:
            case 33:
            case 44:
            case 45:
            case 47:
            case 59:
            default:
                this.finish();
                return;
        }
    }


    /**
     * Swaps hero mode into slot 0 of the party; an index of 0 or below leaves the order unchanged.
     * After a swap, focus moves to the new leader, the active list is rebuilt from the heroes, and
     * each follower is placed on the leader's position.
     */
    private void setLeader() {
        ActionTask task = this;
        task.finish();
        int index = GameState.indexOfHero((short) task.mode);
        if (index <= 0) {
            return;
        }
        // move the chosen card to the front of the party
        Hero card = GameState.heroes[0];
        GameState.heroes[0] = GameState.heroes[index];
        GameState.heroes[index] = card;
        GameState.focusId = GameState.heroes[0].typeId;
        GameState.activeEntries = GameState.filterActive(GameState.heroes);
        for (int i = 1; i < GameState.activeEntries.length; i++) {
            GameState.activeEntries[i].posX = GameState.activeEntries[0].posX;
            GameState.activeEntries[i].posY = GameState.activeEntries[0].posY;
        }
    }


    /**
     * Runs every child on each call and finishes once all of them report finished. A node without
     * children finishes at once. A finished ActionTask child returns immediately from execute, so
     * it is not advanced again.
     */
    private void runParallel() {
        ActionTask task = this;
        switch (task.second) {
            case 0: {
                if ((task.children == null) || (task.children.length == 0)) {
                    task.finish();
                    return;
                }
                for (int i = 0; i < task.children.length; i++) {
                    task.children[i].execute();
                }
                for (int i = 0; i < task.children.length; i++) {
                    if (!task.children[i].isFinished()) {
                        return;
                    }
                }
                task.finish();
                task.second++;
            }
        }
    }

    /**
     * Uploads the save. It needs at least four credential entries with 0, 1 and 3 set. It then
     * caches the map state, builds the payload and posts it as a form to an address built from the
     * SERVER app property. Entry 3 equal to "true" sets the boolean passed to HttpRequest.execute.
     */
    private static boolean uploadSave() {
        String[] info = AppUtil.readCredentials();
        if ((info.length < 4) || (info[0] == null) || (info[1] == null) || (info[3] == null)) {
            return false;
        }

        GameState.cacheMapState();

        byte[] output = buildSaveData();
        if (output == null) {
            return false;
        }
        String url = MainMIDlet.instance.getAppProperty("SERVER") + "gs/upstore.do?gamecode=0118&saveid=swd5&u=" + info[0] + "&p=" + info[1];
        Hashtable<String, String> headers = new Hashtable<String, String>();
        headers.put("Content-Type", "application/x-www-form-urlencoded");
        HttpRequest request = new HttpRequest(url, "POST", output, headers);
        Hashtable result = null;
        try {
            result = HttpRequest.execute(request, info[3].equals("true"), null);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        // A missing result, a missing or unparsable respCode, or any code other than 200 counts as
        // failure.
        if ((result == null)
                || (!result.containsKey("respCode"))) {
            return false;
        }
        try {
            int code = Integer.parseInt(result.get("respCode").toString());
            if (code != 200) {
                return false;
            }
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    /**
     * Payload layout: two tier bytes, then the premium and unlock booleans, then the PlayerSave
     * bytes. Returns null on a write error. Both streams are closed in finally on every path.
     */
    private static byte[] buildSaveData() {
        PlayerSave save = new PlayerSave();
        save.pullFromGame();

        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(bos);
        try {
            dos.writeByte(GameState.getTierOne());
            dos.writeByte(GameState.getTierTwo());
            dos.writeBoolean(GameState.isPremium());
            dos.writeBoolean(GameState.isAnyUnlocked());
            dos.write(save.toBytes());
            return bos.toByteArray();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            UiUtils.closeOutput(bos);
            UiUtils.closeOutput(dos);
        }
    }

    // Runs the child of kind 19 when cond holds, otherwise the child of kind 20.
    private boolean runBranch(boolean cond) {
        // Any shape other than exactly two children counts as done at once, as does a pair with no
        // child of the wanted kind.
        if ((this.children == null) || (this.children.length != 2)) {
            return true;
        }
        for (int i = 0; i < this.children.length; i++) {
            if ((this.children[i].kind == 19) && (cond)) {
                this.children[i].execute();
                return this.children[i].isFinished();
            }
            if ((this.children[i].kind == 20) && (!cond)) {
                this.children[i].execute();
                return this.children[i].isFinished();
            }
        }
        return true;
    }

    /**
     * Sets whether the party follows its leader; mode 1 turns following on. Turning it on places
     * every follower on the leader's position and sets their direction from the leader's speed
     * value.
     */
    private void setFollowers() {
        ActionTask task;
        task = this;


        task.finish();

        GameState.partyFollows = (task.mode == 1);

        if (GameState.partyFollows) {
            for (int i = 1; i < GameState.activeEntries.length; i++) {
                GameState.activeEntries[i].posX = GameState.activeEntries[0].posX;
                GameState.activeEntries[i].posY = GameState.activeEntries[0].posY;

                GameState.activeEntries[i].setDirection(GameState.activeEntries[0].speed, false);
            }
        }
    }

    /**
     * Adds (flag 0) or removes (flag 1) hero mode; another flag, or an unknown hero, changes
     * nothing. After a change, followers are placed on the leader's tile-aligned position and face
     * the way the leader's speed value gives.
     */
    private void changeParty() {
        ActionTask task;
        task = this;
        task.finish();
        Hero hero = GameState.findEntryById((short) task.mode);
        if (hero == null) {
            return;
        }

        switch (task.flag) {
            case 0:
                GameState.addToParty(hero);
                break;
            case 1:
                GameState.removeFromParty(hero);
                break;
            default:
                return;
        }
        for (int i = 1; i < GameState.activeEntries.length; i++) {
            GameState.activeEntries[i].posX = (GameState.activeEntries[0].getTileX()) << 4;
            GameState.activeEntries[i].posY = (GameState.activeEntries[0].getTileY()) << 4;

            GameState.activeEntries[i].setDirection(GameState.activeEntries[0].speed, false);
        }
    }

    /**
     * Choice menu. The first call lists the children's names, waits for a pick and replaces this
     * node's children with the chosen entry's children; later calls run those in order. A pick
     * outside the list leaves no children, so the node ends on that same call.
     */
    private void runChoice() {
        ActionTask task = this;
        if (task.second == 0) {
            if ((task.children == null) || (task.children.length <= 0)) {
                task.finish();
                return;
            }
            String[] list = new String[task.children.length];
            for (int i = 0; i < list.length; i++) {
                list[i] = task.children[i].name;
            }
            Dialog dialog = Dialog.createList(list, (byte) 0, (byte) 4, false);
            dialog.run();
            int index = dialog.getSelectedIndex();

            // continue with the sub-steps of the chosen entry
            ScriptNode n = this;
            if ((n.children != null) && (n.children.length > 0)) {
                if ((index >= 0) && (index < n.children.length)) {
                    n.children = n.children[index].children;
                } else {
                    n.children = null;
                }
            }
            task.second++;
        }
        boolean done = task.advanceSubtasks();
        if (done) {
            task.finish();
            task.second++;
        }
    }

    // Runs the current child; moves on once it has finished. Returns true when all children are done.
    private boolean advanceSubtasks() {
        ActionTask task;
        task = this;
        if ((task.children == null) || (task.children.length == 0)) {
            return true;
        }
        // pass is the index of the current child and only grows, so a finished sequence stays
        // finished. With three children, child 0 runs until it finishes, and child 1 starts on the
        // next call.
        if (task.pass >= task.children.length) {
            return true;
        }

        ScriptNode p = task.children[task.pass];
        // A null entry is skipped, which uses up one call.
        if (p == null) {
            task.pass++;
            return false;
        }
        p.execute();
        if (p.isFinished()) {
            task.pass++;
            // Returns true on the same call that the last child finishes, so the parent can finish
            // without an extra call.
            if (task.pass >= task.children.length) {
                return true;
            }
        }
        return false;
    }


}
