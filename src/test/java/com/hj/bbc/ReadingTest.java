/*
 * Tests reading downloaded books under Robolectric: the topic list, the article's four tabs, audio
 * playback and seeking, exercise marking, play modes at the end of a track, next and previous
 * wrapping, settings, missing article files, recreation and small model cases. Most tests go
 * through read, which starts the shelf, downloads book 1 from the StubServer, opens it, taps a
 * topic and waits for ContentActivity's loading dialog to close. started consumes each started
 * intent and builds that activity. page fetches a tab's view from the pager adapter, and endTrack
 * advances the main looper clock by the time left in the track.
 */
package com.hj.bbc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.hj.bbc.fragment.LrcFragment;
import com.hj.bbc.module.Content;
import com.hj.bbc.module.Exercise;
import com.hj.bbc.module.ExerciseView;
import com.hj.bbc.ui.ContentActivity;
import com.hj.bbc.ui.SettingActivity;
import com.hj.bbc.ui.TopicActivity;
import com.hj.bbc.util.Player;
import com.hj.bbc.util.UserPreference;

import java.io.File;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

public class ReadingTest extends AppTest {

    @Before
    public void audio() {
        // 设备的一部分：解包出的 .hjmp3 都是 65 秒的音频
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(65000, 0));
    }

    @Test
    public void openBookToTopicList() {
        startShelf();
        // Books 1 and 2 must both be downloaded to status 1 before their covers open topic lists.
        downloadBook(1);
        downloadBook(2);
        TopicActivity everyday = openBook(1);
        assertEquals("Good Morning", rowText(everyday, 0, R.id.tvItemTopicTwoRowTitle));
        assertEquals("在咖啡馆", rowText(everyday, 1, R.id.tvTranslateOrDescription));
        // 第二次打开不再把目录加进数据库
        assertEquals(2, ((ListView) openBook(1).findViewById(R.id.topicList)).getCount());
        assertEquals("Asking the Way", rowText(openBook(2), 1, R.id.tvItemTopicOneRowTitle));
    }

    @Test
    public void readArticleWithAudio() {
        ContentActivity content = read(0);
        assertEquals("Good Morning", text(content, R.id.tvTopicListTitle));
        ViewGroup tabs = content.findViewById(R.id.fragmentTitleLy);
        assertEquals(4, tabs.getChildCount());
        assertEquals("练习", ((TextView) tabs.getChildAt(3)).getText().toString());
        tabs.getChildAt(2).performClick();
        // The tapped tab turns black, and the first tab, no longer selected, turns white.
        assertEquals(Color.BLACK, ((TextView) tabs.getChildAt(2)).getCurrentTextColor());
        assertEquals(Color.WHITE, ((TextView) tabs.getChildAt(0)).getCurrentTextColor());

        TextView text = page(content, 0).findViewById(R.id.tvContentFrame);
        assertTrue(text.getText().toString().startsWith("Good Morning\nAnna: Good morning, Tom!"));
        Spanned bilingual = (Spanned) ((TextView) page(content, 1)
                .findViewById(R.id.tvContentFrame)).getText();
        // The first ForegroundColorSpan on the bilingual page must cover the Chinese translation
        // line.
        ForegroundColorSpan green = bilingual.getSpans(0, bilingual.length(), ForegroundColorSpan.class)[0];
        assertTrue(bilingual.subSequence(bilingual.getSpanStart(green), bilingual.getSpanEnd(green))
                .toString().contains("早上好，汤姆！"));
        WebView html = page(content, 2).findViewById(R.id.webviewHtmlFragment);
        // The notes tab loads the unpacked notes.htm of the first Everyday topic.
        assertTrue(shadowOf(html).getLastLoadedUrl().endsWith("/res/Everyday/01/notes.htm"));

        View play = content.findViewById(R.id.imageButtonPlay);
        SeekBar bar = content.findViewById(R.id.seekBarPlay);
        // 65000 ms is formatted as minutes and seconds, 01:05.
        assertEquals("01:05", text(content, R.id.tvPlayTotalTime));
        play.performClick();
        assertTrue(content.mPlayer.mediaplayer.isPlaying());
        assertTrue(shows(play.getBackground(), R.drawable.pause));
        // Advancing the clock 13 s moves the playing position to 13000 ms; the bar reads 20,
        // matching 13000 of 65000 ms as a fraction of 100.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(13));
        waitFor(() -> text(content, R.id.tvPlayCurrentTime).equals("00:13"));
        assertEquals(20, bar.getProgress());
        play.performClick();
        assertFalse(content.mPlayer.mediaplayer.isPlaying());
        assertTrue(shows(play.getBackground(), R.drawable.play));
        // 把进度条拖到中间
        float x = bar.getPaddingLeft() + (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight()) / 2f;
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, bar.getHeight() / 2f, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, bar.getHeight() / 2f, 0));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(32500, content.mPlayer.mediaplayer.getCurrentPosition());
    }

    @Test
    public void exerciseMarksAnswers() {
        // Tab 3 of the second topic holds its exercises.
        View exam = page(read(1), 3);
        // 页面 → fragment_exam 的 ExerciseFlipper → ExamFragment 放进去的 ExerciseFlipper
        ViewGroup flipper = (ViewGroup) ((ViewGroup) exam.findViewById(R.id.viewExamFragment)).getChildAt(0);
        View first = flipper.getChildAt(0);
        View second = flipper.getChildAt(1);
        assertEquals("1 / 2", ((TextView) first.findViewById(R.id.exercise_number)).getText().toString());
        assertEquals(View.INVISIBLE, first.findViewById(R.id.exercise_button_previous).getVisibility());
        // Option positions are found by their text rather than assumed; with right at 2, wrong is
        // 3 and other is 0.
        int right = option(first, "Tea.");
        int wrong = (right + 1) % 4;
        int other = (right + 2) % 4;
        first.findViewById(OPTIONS[wrong]).performClick();
        // A wrong answer shows the right mark on the correct option, the wrong mark on the chosen
        // one, and the explanation.
        assertEquals(View.VISIBLE, first.findViewById(MARKS[right]).getVisibility());
        assertTrue(shows(first.findViewById(MARKS[right]).getBackground(), R.drawable.exercise_right));
        assertEquals(View.VISIBLE, first.findViewById(MARKS[wrong]).getVisibility());
        assertTrue(shows(first.findViewById(MARKS[wrong]).getBackground(), R.drawable.exercise_wrong));
        assertEquals("Lily 说 \"A cup of tea\"；\n所以她喝的是茶。\n\n",
                text(first, R.id.exercise_explain));
        assertEquals(View.VISIBLE, first.findViewById(R.id.exercise_explain).getVisibility());
        // 已经答过，再点别的选项不算
        first.findViewById(OPTIONS[other]).performClick();
        assertEquals(View.INVISIBLE, first.findViewById(MARKS[other]).getVisibility());

        first.findViewById(R.id.exercise_button_next).performClick();
        // The flip is animated; one second of clock lets it finish, so the flipper has scrolled
        // exactly one width.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(flipper.getWidth(), flipper.getScrollX());
        assertEquals("2 / 2", ((TextView) second.findViewById(R.id.exercise_number)).getText().toString());
        // The second question has three options, so the fourth slot is hidden; as the last
        // question it also has no next button.
        assertEquals(View.INVISIBLE, second.findViewById(OPTIONS[3]).getVisibility());
        assertEquals(View.INVISIBLE, second.findViewById(R.id.exercise_button_next).getVisibility());
        int rightTwo = option(second, "Five pounds.");
        second.findViewById(OPTIONS[rightTwo]).performClick();
        // Answering correctly on the first try shows only the right mark among the three slots.
        for (int i = 0; i < 3; i++) {
            assertEquals(i == rightTwo ? View.VISIBLE : View.INVISIBLE,
                    second.findViewById(MARKS[i]).getVisibility());
        }
        second.findViewById(R.id.exercise_button_previous).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Previous scrolls the flipper back to the first question, at scroll 0.
        assertEquals(0, flipper.getScrollX());
    }

    @Test
    public void playModesAtEndOfTrack() {
        ContentActivity content = read(0);
        content.findViewById(R.id.imageButtonPlay).performClick();
        // The mode is set after play was pressed and still takes effect when the track ends. Mode
        // 0 shows the completion panel, and its cancel button restarts the track from 00:00 and
        // keeps it playing.
        UserPreference.VALUE_SETTING_PLAY_MODE = 0;
        endTrack(content);
        assertEquals(View.GONE, content.findViewById(R.id.contentPlayerNormalRl).getVisibility());
        assertEquals(View.VISIBLE, content.findViewById(R.id.contentPlayerCompleteRl).getVisibility());
        content.findViewById(R.id.buttonCancel).performClick();
        assertEquals(View.VISIBLE, content.findViewById(R.id.contentPlayerNormalRl).getVisibility());
        assertEquals("00:00", text(content, R.id.tvPlayCurrentTime));
        assertTrue(content.mPlayer.mediaplayer.isPlaying());
        assertEquals(0, content.mPlayer.mediaplayer.getCurrentPosition());

        // Mode 2 starts the same article over from position 0.
        UserPreference.VALUE_SETTING_PLAY_MODE = 2;
        endTrack(content);
        assertTrue(content.mPlayer.mediaplayer.isPlaying());
        assertEquals(0, content.mPlayer.mediaplayer.getCurrentPosition());
        assertEquals("Good Morning", text(content, R.id.tvTopicListTitle));

        // Mode 1 loads the next article and keeps playing.
        UserPreference.VALUE_SETTING_PLAY_MODE = 1;
        endTrack(content);
        // Each article change runs the loading task, so waitLoaded must come before the title is
        // read.
        waitLoaded();
        assertEquals("At the Cafe", text(content, R.id.tvTopicListTitle));
        assertTrue(content.mPlayer.mediaplayer.isPlaying());
        // 最后一篇放完回到第一篇
        endTrack(content);
        waitLoaded();
        assertEquals("Good Morning", text(content, R.id.tvTopicListTitle));
    }

    @Test
    public void previousAndNextWrap() {
        ContentActivity content = read(0);
        content.findViewById(R.id.imageButtonPlay).performClick();
        endTrack(content);
        // With the completion panel shown, next loads the second article and hides the panel; from
        // the second article, next wraps to the first and back wraps to the last.
        content.findViewById(R.id.buttonNext).performClick();
        waitLoaded();
        assertEquals("At the Cafe", text(content, R.id.tvTopicListTitle));
        assertEquals(View.GONE, content.findViewById(R.id.contentPlayerCompleteRl).getVisibility());
        endTrack(content);
        content.findViewById(R.id.buttonNext).performClick();
        waitLoaded();
        assertEquals("Good Morning", text(content, R.id.tvTopicListTitle));
        endTrack(content);
        content.findViewById(R.id.buttonBack).performClick();
        waitLoaded();
        assertEquals("At the Cafe", text(content, R.id.tvTopicListTitle));
    }

    @Test
    public void settingsSaveDefaultCancel() {
        ContentActivity content = read(0);
        SettingActivity setting = openSettings(content);
        assertEquals("字号：18", text(setting, R.id.textsize));
        ((SeekBar) setting.findViewById(R.id.textsize_seekbar)).setProgress(100);
        ((SeekBar) setting.findViewById(R.id.linespacing_seekbar)).setProgress(30);
        setting.findViewById(R.id.radioButtonOrderPlay).performClick();
        // Progress 100 on the text size bar shows 20, and progress 30 on the line spacing bar
        // shows 3; the labels change before anything is saved.
        assertEquals("字号：20", text(setting, R.id.textsize));
        assertEquals("行距：3", text(setting, R.id.linespacing));
        // Saving finishes the screen, writes 20 to the default preferences and applies both values
        // to the open article.
        setting.findViewById(R.id.setting_sure).performClick();
        assertTrue(setting.isFinishing());
        assertEquals(20, PreferenceManager.getDefaultSharedPreferences(content)
                .getInt(UserPreference.KEY_SETTING_TEXTSIZE, 0));
        TextView text = page(content, 0).findViewById(R.id.tvContentFrame);
        // getTextSize is in pixels, so dividing by scaledDensity gives 20 sp; the spacing extra is
        // compared directly with 3.
        assertEquals(20, text.getTextSize() / text.getResources().getDisplayMetrics().scaledDensity, 0.01);
        assertEquals(3, text.getLineSpacingExtra(), 0.01);

        setting = openSettings(content);
        assertTrue(((RadioButton) setting.findViewById(R.id.radioButtonOrderPlay)).isChecked());
        // Defaults restore 18, 7 and manual selection on the screen only, and the cancel that
        // follows discards them.
        setting.findViewById(R.id.setting_default).performClick();
        assertEquals("字号：18", text(setting, R.id.textsize));
        assertEquals("行距：7", text(setting, R.id.linespacing));
        assertTrue(((RadioButton) setting.findViewById(R.id.radioButtonManualSelect)).isChecked());
        setting.findViewById(R.id.setting_cancel).performClick();
        assertTrue(setting.isFinishing());
        // 取消后仍按保存的设置：放完接着放下一篇，字号 20
        content.findViewById(R.id.imageButtonPlay).performClick();
        endTrack(content);
        waitLoaded();
        assertEquals("At the Cafe", text(content, R.id.tvTopicListTitle));
        text = page(content, 0).findViewById(R.id.tvContentFrame);
        assertTrue(text.getText().toString().startsWith("At the Cafe\n"));
        assertEquals(20, text.getTextSize() / text.getResources().getDisplayMetrics().scaledDensity, 0.01);
    }

    @Test
    public void missingArticleFiles() {
        ContentActivity content = read(0);
        // The unpacked topics live under the download directory, then the book name and
        // res/Everyday, with one folder per topic.
        String dir = ConstantData.DOWNLOAD_DIR + UserPreference.VALUE_BOOKS_NAME + "/res/Everyday/";
        // 第二篇的课文不见了：提示，仍停在第一篇
        assertTrue(new File(dir + "02/text.txt").delete());
        content.findViewById(R.id.buttonNext).performClick();
        waitLoaded();
        assertEquals("课文加载失败", ShadowToast.getTextOfLatestToast());
        assertEquals("Good Morning", text(content, R.id.tvTopicListTitle));
        assertTrue(text(page(content, 0), R.id.tvContentFrame).startsWith("Good Morning\n"));
        // ConstantData.position stays at 1 after the failed move.
        assertEquals(1, ConstantData.position);
        assertFalse(content.isFinishing());
        // 第一篇也读不出时从目录打开它：没有可显示的课文，关闭
        assertTrue(new File(dir + "01/text.txt").delete());
        // A new ContentActivity built from the same intent finds no readable text and finishes
        // itself.
        ContentActivity first = Robolectric.buildActivity(ContentActivity.class, content.getIntent()).setup().get();
        waitLoaded();
        assertTrue(first.isFinishing());
    }

    @Test
    public void playerTakesSecondFile() {
        Player player = read(0).mPlayer;
        // Playing, switching to the second topic's audio with setMp3url and playing again must
        // leave the new file playing.
        player.play();
        player.setMp3url(ConstantData.DOWNLOAD_DIR + UserPreference.VALUE_BOOKS_NAME + "/res/Everyday/02/audio.hjmp3");
        player.play();
        assertTrue(player.mediaplayer.isPlaying());
    }

    @Test
    public void pagesSurviveRecreate() {
        // Builds a separate ContentActivity from read's intent so that its controller can recreate
        // it.
        ActivityController<ContentActivity> controller =
                Robolectric.buildActivity(ContentActivity.class, read(0).getIntent()).setup();
        waitLoaded();
        ContentActivity old = controller.get();
        old.findViewById(R.id.imageButtonPlay).performClick();
        // 系统重建（如旋转）：页面经空构造方法重建，课文重新加载后换上；旧的播放器不再出声
        controller.recreate();
        waitLoaded();
        // Recreation must leave the old activity's media player null.
        assertNull(old.mPlayer.mediaplayer);
        ContentActivity content = controller.get();
        assertTrue(text(page(content, 0), R.id.tvContentFrame).startsWith("Good Morning\n"));
        ViewGroup exam = page(content, 3).findViewById(R.id.viewExamFragment);
        // The new activity's exercise flipper again holds both questions.
        assertEquals(2, ((ViewGroup) exam.getChildAt(0)).getChildCount());
        // 文章里不用的歌词页同样可经空构造方法重建
        FragmentManager fm = content.getSupportFragmentManager();
        // Fragment.instantiate calls the no-argument constructor, so a view existing after the
        // transaction shows that LrcFragment can be rebuilt that way.
        fm.beginTransaction().add(Fragment.instantiate(content, LrcFragment.class.getName()), "lrc").commit();
        fm.executePendingTransactions();
        assertNotNull(fm.findFragmentByTag("lrc").getView());
    }

    @Test
    public void shortExerciseTitleAndMissingContent() {
        Context app = RuntimeEnvironment.getApplication();
        Exercise exercise = new Exercise("Who?");
        exercise.setOptionNum(1);
        exercise.setOption("Tom.", 0);
        exercise.setExplain("");
        ExerciseView view = new ExerciseView(app);
        // Index 0 of 1 becomes the 1-based prefix in the title, giving 1.Who?
        view.setExercise(exercise, 0, 1);
        assertEquals("1.Who?", text(view.getView(), R.id.exercise_title));
        // 目录文件不在或没有 content 元素：按说明返回 null
        assertNull(Content.prase(app, "content_none.xml"));
        assertNull(Content.prase(app, "books_frame.xml"));
    }

    /**
     * The three arrays are parallel: each index from 0 to 3 gives one option slot's button, mark
     * image and text.
     */
    private static final int[] OPTIONS = {R.id.exercise_selectiona, R.id.exercise_selectionb,
            R.id.exercise_selectionc, R.id.exercise_selectiond};
    private static final int[] MARKS = {R.id.exercise_selection_imga, R.id.exercise_selection_imgb,
            R.id.exercise_selection_imgc, R.id.exercise_selection_imgd};
    private static final int[] OPTION_TEXTS = {R.id.exercise_selection_texta, R.id.exercise_selection_textb,
            R.id.exercise_selection_textc, R.id.exercise_selection_textd};

    /** Taps a downloaded cover ("书本加载中") and opens the TopicActivity it starts. */
    private TopicActivity openBook(int id) {
        book(id).getBookImageView().performClick();
        // The cover tap shows the loading ProgressDialog at once, and the TopicActivity intent is
        // there once the dialog closes.
        ProgressDialog loading = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(loading.isShowing());
        waitFor(() -> !loading.isShowing());
        return started(main, TopicActivity.class);
    }

    /** From the shelf: downloads book 1, opens it and taps the topic at the position. */
    private ContentActivity read(int position) {
        startShelf();
        downloadBook(1);
        TopicActivity topics = openBook(1);
        shadowOf((ListView) topics.findViewById(R.id.topicList)).performItemClick(position);
        ContentActivity content = started(topics, ContentActivity.class);
        waitLoaded();
        return content;
    }

    private SettingActivity openSettings(ContentActivity content) {
        content.findViewById(R.id.btnContentFontSetting).performClick();
        return started(content, SettingActivity.class);
    }

    private static <T extends Activity> T started(Activity from, Class<T> cls) {
        // Unlike a peek, this removes the intent from the queue, so each call takes the next
        // started activity.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /** Waits for ContentActivity's "课文加载中" task. */
    private static void waitLoaded() {
        // Takes the dialog that is latest at call time, so it must be called after the step that
        // shows the loading dialog; an earlier dialog that is already closed would end the wait at
        // once.
        ProgressDialog loading = (ProgressDialog) ShadowDialog.getLatestDialog();
        waitFor(() -> !loading.isShowing());
    }

    /** Lets the playing track run to its end. */
    private static void endTrack(ContentActivity content) {
        MediaPlayer player = content.mPlayer.mediaplayer;
        assertTrue(player.isPlaying());
        // Advances the clock by the remaining milliseconds; from position 13000 in a 65000 ms
        // track that is 52000.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(player.getDuration() - player.getCurrentPosition()));
    }

    /** The view of the article's page (tab) at the index, as the pager's adapter holds it. */
    private static View page(ContentActivity content, int index) {
        // Idling first runs pending pager and fragment work, so the fragment's view exists before
        // it is read.
        shadowOf(Looper.getMainLooper()).idle();
        ViewPager pager = content.findViewById(R.id.vContentPager);
        return ((FragmentPagerAdapter) pager.getAdapter()).getItem(index).getView();
    }

    private static String rowText(TopicActivity topics, int position, int id) {
        ListView list = topics.findViewById(R.id.topicList);
        // getChildAt counts only the rows currently shown, so the position equals the child index
        // only while the list is not scrolled.
        return text(list.getChildAt(position), id);
    }

    private static int option(View exercise, String text) {
        for (int i = 0; i < 4; i++) {
            if (text(exercise, OPTION_TEXTS[i]).equals(text)) {
                return i;
            }
        }
        // Fails with the searched text, which names the option that none of the four slots holds.
        throw new AssertionError(text);
    }

    private static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** Whether the drawable (or a selector's normal state) is the picture of the resource. */
    private static boolean shows(Drawable drawable, int res) {
        Drawable picture = RuntimeEnvironment.getApplication().getResources().getDrawable(res);
        // getCurrent picks the drawable a selector now shows, and sameAs compares pixels, so both
        // drawables must be BitmapDrawables.
        return ((BitmapDrawable) drawable.getCurrent()).getBitmap()
                .sameAs(((BitmapDrawable) picture).getBitmap());
    }
}
