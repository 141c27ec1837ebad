/*
 * Command-line entry that runs its own single Robolectric test through JUnitCore and exits with 0
 * or 1. main packs the arguments into the launch.args system property. launch() starts the app
 * through AppHost and calls show() to print the top activity's view tree and write a PNG. If
 * arguments were given, it then builds an Intent from them with words() and intent(), delivers it
 * as a broadcast or an activity start, and shows the top activity again. print() walks the view
 * tree recursively for show().
 */
package com.norletor.enw.kapp;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Starts the app under Robolectric as Android would (see AppHost), prints the view tree and writes
 * a screenshot to <build dir>/screenshots. The optional intent, in the form of `am`:
 * {@code broadcast|start [-a action] [-d uri] [-n package/class] [--es|--ez|--ei|--el key value]...},
 * is then delivered, and the screen shown again.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1920dp-h1080dp-land-mdpi")
public class Launch {
    public static void main(String[] args) {
        StringBuilder joined = new StringBuilder();
        for (String arg : args) {
            // An argument containing a space is wrapped in double quotes, so words() gives it back
            // as one word.
            joined.append(arg.contains(" ") ? '"' + arg + '"' : arg).append(' ');
        }
        // JUnitCore runs the class with no arguments, so the system property carries them to
        // launch(); it has to be set before runClasses.
        System.setProperty("launch.args", joined.toString());
        Result result = JUnitCore.runClasses(Launch.class);
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void launch() throws Exception {
        AppHost host = new AppHost();
        show(host.launch(), "");
        // When the property is missing or holds no words, only the first screen is shown.
        List<String> args = words(System.getProperty("launch.args", ""));
        if (!args.isEmpty()) {
            Intent intent = intent(args);
            System.out.println("== " + args.get(0) + " " + intent + " " + intent.getExtras());
            // The first word chooses delivery: "broadcast" sends the intent, and anything else
            // (only "start" gets past intent()) starts it.
            host.deliver(args.get(0).equals("broadcast"), intent);
            show(host.top, "-after-intent");
        }
    }

    static List<String> words(String line) {
        List<String> words = new ArrayList<>();
        // Three alternatives: a double-quoted run, a single-quoted run, or a bare run of non-space
        // characters; the quotes themselves are dropped. Example: start -a 'my action' --ei n 3
        // gives [start, -a, my action, --ei, n, 3].
        Matcher m = Pattern.compile("\"([^\"]*)\"|'([^']*)'|(\\S+)").matcher(line);
        while (m.find()) {
            words.add(m.group(1) != null ? m.group(1) : m.group(2) != null ? m.group(2) : m.group(3));
        }
        return words;
    }

    static Intent intent(List<String> args) {
        if (!args.get(0).equals("broadcast") && !args.get(0).equals("start")) {
            throw new IllegalArgumentException("usage: broadcast|start [-a action] [-d uri] [-n pkg/cls] [--es|--ez|--ei|--el key value]...");
        }
        Intent intent = new Intent();
        for (int i = 1; i < args.size(); i++) {
            String option = args.get(i);
            // Each option takes the next word as its value; the extra options take one word more
            // as the typed value, so --ei count 3 becomes putExtra("count", 3). A trailing option
            // with no value makes args.get throw IndexOutOfBoundsException.
            String value = args.get(++i);
            switch (option) {
                case "-a": intent.setAction(value); break;
                case "-d": intent.setData(Uri.parse(value)); break;
                // unflattenFromString takes "package/class" or "package/.Class" and returns null
                // when there is no slash.
                case "-n": intent.setComponent(ComponentName.unflattenFromString(value)); break;
                case "--es": intent.putExtra(value, args.get(++i)); break;
                // parseBoolean yields true only for "true" in any case; any other text is false.
                case "--ez": intent.putExtra(value, Boolean.parseBoolean(args.get(++i))); break;
                case "--ei": intent.putExtra(value, Integer.parseInt(args.get(++i))); break;
                case "--el": intent.putExtra(value, Long.parseLong(args.get(++i))); break;
                default: throw new IllegalArgumentException("unknown option " + option);
            }
        }
        return intent;
    }

    static void show(Activity activity, String suffix) throws Exception {
        View root = activity.getWindow().getDecorView();
        System.out.println("== " + activity.getClass().getSimpleName() + " view tree");
        print(root, "");
        // The @Config qualifiers give a 1920 x 1080 dp window at mdpi, where one dp is one pixel.
        Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        // The build directory holds test-classes/com/android/tools/test_config.properties.
        File config = new File(Launch.class.getResource("/com/android/tools/test_config.properties").toURI());
        // Five parents up from test_config.properties: tools, android, com, test-classes, then the
        // build directory that holds test-classes.
        File dir = new File(config.getParentFile().getParentFile().getParentFile().getParentFile().getParentFile(), "screenshots");
        dir.mkdirs();
        // For example MainActivity.png first and MainActivity-after-intent.png after the intent; a
        // later run overwrites them.
        File png = new File(dir, activity.getClass().getSimpleName() + suffix + ".png");
        try (OutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== screenshot " + png);
    }

    static void print(View view, String indent) {
        int[] at = new int[2];
        view.getLocationOnScreen(at);
        // Views without an id (getId() is NO_ID, -1) print no #name.
        String id = view.getId() > 0 ? view.getResources().getResourceEntryName(view.getId()) : "";
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        // GONE and INVISIBLE are marked explicitly; a visible view gets no marker.
        String shown = view.getVisibility() == View.VISIBLE ? "" : view.getVisibility() == View.GONE ? " GONE" : " INVISIBLE";
        System.out.println(indent + view.getClass().getSimpleName() + (id.isEmpty() ? "" : " #" + id)
                + " [" + at[0] + "," + at[1] + " " + view.getWidth() + "x" + view.getHeight() + "]" + shown + text);
        // Children of a group that is not VISIBLE are skipped, so a hidden group prints as a
        // single line.
        if (view instanceof ViewGroup && view.getVisibility() == View.VISIBLE) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
