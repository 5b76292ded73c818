/*
 * Shared helpers and constants for the travel game. The enums carry int values that map back
 * through the matching getXxx(int) lookups, and the class also holds help texts, message codes,
 * countdown formatting, the maximum-points rules, bitmap downscaling and HTML conversion. Settings
 * persist as small binary files in app-private storage: mute.dat holds one boolean, and each
 * GameCategory's constant name names a file of NUMSAVEGAMES fixed-layout high-score records. The
 * save and load methods must agree on the record layout, which is a UTF name, then a float points
 * per hour, then an int points. The file methods catch FileNotFoundException and IOException, so
 * loads fall back to defaults or to partial lists.
 */
package com.ds.travelgamelibrary;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.widget.TextView;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class Utils {

    /**
     * value matches the cases in getGameCategory, and startsWith is the drawable-name prefix that
     * getPicCount counts. getName returns display text such as "License Plates", while toString
     * still returns the constant name, such as LICENSEPLATES, which the high-score methods use as
     * a file name.
     */
    public enum GameCategory {
        SCAVENGER(0, "l", "Scavenger"), LICENSEPLATES(1, "lp", "License Plates"), CARLOGOS(2, "cl", "Car Logos"), ROADSIGNS(3, "rs", "Road Signs");
        private final int value;
        private final String startsWith;
        private final String name;
        GameCategory(int value, String startsWith, String name){
            this.value = value;
            this.startsWith = startsWith;
            this.name = name;
        };
        public String getStartsWith(){
            return this.startsWith;
        };
        public int getValue(){
            return this.value;
        };
        public String getName() {
            return this.name;
        }
    }


    public enum DeviceType {SERVER(0), CLIENT(1);
        private final int value;
        DeviceType(int value){
            this.value = value;
        };
        public int getValue(){
            return this.value;
        };
    };

    /**
     * Stored ints map back through getGameType, whose fallback for an unknown int is
     * MULTIPLAYER_ONE_DEVICE rather than the 0 entry.
     */
    public enum GameType {SINGLE_PLAYER(0), MULTIPLAYER_ONE_DEVICE(1), MULTIPLAYER_BLUETOOTH(2);
        private final int value;
        GameType(int value){
            this.value = value;
        };
        public int getValue(){
            return this.value;
        };
    }

    public enum GameStyle {REGULAR(0), LOCKOUT(1);
        private final int value;
        GameStyle(int value){
            this.value = value;
        };
        public int getValue(){
            return this.value;
        };
    }

    public enum ServerType {LITE(0), PRO(1);
        private final int value;
        ServerType(int value){
            this.value = value;
        };
        public int getValue(){
            return this.value;
        };
    }

    /**
     * Tiles on one scavenger board; getMaxPoints uses this size for lockout games and
     * single-player games.
     */
    public static final int SCAVENGERBOARDSIZE = 24;
    /**
     * In regular multiplayer scavenger games the pictures are split among players: each board gets
     * 48 / players, for example 16 with 3 players.
     */
    public static final int MAXSCAVENGERPICSPERLEVEL = 48;
    /**
     * The number of records in every high-score file; the read loops and write loops both depend
     * on it, so changing it would misread existing files.
     */
    public static final int NUMSAVEGAMES = 5;
    public static final int MAXNONPROLEVELS = 2;
    public static final int NAMELENGTH = 12;
    public static final int HISTORYHEIGHTSMALL = 10;
    public static final int HISTORYHEIGHTLARGE = 50;
    public static final String MUTEDATA = "mute.dat";
    public static final int GRIDVIEW_ICON_MAX_SIZE = 125;
    public static final int POPUP_IMAGE_MAX_SIZE = 400;
    public static final String HELP_MAIN = "Select either \"New Game\" to start a new game, or \"Continue\" to continue playing a previously started game.\n"
            +"\nA \"Single Player\" game is a solo version played by 1 player or team"
            + "\n\nA \"Multiplayer This Device\" game can be played by up to 4 players or teams on this device only."
            + "\n\nA \"Multiplayer Over Bluetooth\" game can be played by up to "
            + "4 different devices running the Travel Game, enabling all players to play with their own device.  One device should start a game, while all"
            + " others will join that game.  No sharing necessary!\n\n"
            + "When starting a new game, choose a save game slot in which to save game progress.  Single Player, Multiplayer This Device and Multiplayer Over Bluetooth all have "
            + "unique game slots. "
            + "The save game name can be changed when configuring the game options, or during the game at any time from the menu.\nAll game progress is saved automatically.";

    public static final String HELP_NON_SCAVENGER = "-Click on any picture to enlarge it and to flip the tile"
            +"\n\n-Click \"Saw it!\" to score the object and flip it over"
            +"\n\n-The game will automatically end when the point limit or time limit is reached"
            +"\n\n-Games are automatically saved";

    public static final String HELP_BLUETOOTH = "\n\nBluetooth Games:\nTROUBLESHOOTING:\nIf you have difficulty reconnecting devices, exit the game and pair the devices through the Bluetooth settings on your phone or device\n"
            +"If one device has another paired, but not vice versa, this will cause problems.  Both devices must have each other as either paired or un-paired"
            +"\n\n-You can view game boards of other players, but cannot interact with them"
            +"\n\n-For the game server a bluetooth icon will be displayed on the team tab of each client"
            +"\n\n-For devices that joined a bluetooth icon will be displayed on its team tab"
            +"\n\n-A blue icon will indicate a connection is active"
            +"\n\n-A red icon will indicate there is no connection to the other device"
            +"\n\n-The team name with the parenthesis () around it indicate the tab of the current device"
            +"\n\n-Lockout games require a connection to the game server at all times"
            +"\n\n-Regular games can play with no connection after the game starts, and game data will sync upon next connection to the server";

    public static final String HELP_STARTJOIN = "Only one device should start a game, and all others should join.  The device that will start the game must be displaying the page indicating how many "
            +"players have joined, then the other devices may join.\nNote that only the Travel Game Pro may start a Bluetooth game, but when a Travel Game Lite joins one, all levels and game modes are available"
            +"\n\nTroubleShooting:\nIf you have difficulty connecting or pairing devices, exit the game and go to the Bluetooth settings and manually pair them";

    public static final String[] HELP_SCAVENGER = {"In scavenger mode the objective is to see the objects listed.  The game board will start with all the pictures on level 1, and each time a tile is "
            +"flipped, the level will go up and the object pictured will be more difficult to find."
            +"\n-Click on any picture to enlarge it and to flip the tile and move to the next level."
            +"\n\n-Level 1-2 pictures are worth 1 point, level 3-4 pictures are worth 2 points and level 5 pictures are worth 3 points."
            +"\n-Press the menu button during the game to change the name of your team."
            +"\n\n\nSuggested Rules:"
            +"\n1) Seeing a picture of the object will count, but seeing the written word of the object will not.\nFor example, the following would count as a seesaw:","\nHowever this would NOT count as a Hospital:\n","Neither \"Hospital Dr\" or the \"H\" are actual hospitals or a picture of an actual Hospital."
            +"\n2) The tile must be showing when you see object.  For example if you see a bulldozer, but the bulldozer tile is not showing, you must see another one when you flip that tile up."
            +"\n3) Objects/pictures inside the car or vehicle do not count."};
    public static final String TOAST = "toast";
    public static final int MESSAGE_STATE_CHANGE = 1;
    public static final int MESSAGE_READ = 2;
    public static final int MESSAGE_WRITE = 3;
    public static final int MESSAGE_DEVICE_NAME = 4;
    public static final int MESSAGE_DEVICE_ADDRESS = 5;
    public static final int MESSAGE_TOAST = 6;
    public static final int MESSAGE_CONNECT_FAILED = 7;
    public static final int MESSAGE_CONNECTION_LOST = 8;
    public static final String DEVICE_NAME = "device_name";
    public static final String DEVICE_ADDRESS = "device_address";

    /**
     * All members are static, so instances are never needed.
     */
    private Utils() {

    }

    /**
     * Sets a resource ID on a throwaway TextView and treats the text it gets back as a path. The
     * path must contain a '/' and then a '.' extension; the method turns the file name into a
     * title-cased phrase.
     */
    public static String getPicDescription(Context context, int id) {
        TextView textView = new TextView(context);

        textView.setText(id);
        String description = textView.getText().toString();
        // The substring skips three characters after the last '/' and drops the extension, then
        // turns underscores into spaces. For example, "res/drawable/l1_red_barn.png" gives "red
        // barn".
        char[] c = description.substring(description.lastIndexOf('/')+4, description.lastIndexOf('.')).replace('_', ' ').toCharArray();
        c[0] = Character.toUpperCase(c[0]);
        // Upper-cases the letter after each space, so "red barn" becomes "Red Barn".
        for (int x = 1; x < c.length; x++) {
            if (c[x] == ' ') {
                c[x+1] = Character.toUpperCase(c[x+1]);
            }
        }
        return String.valueOf(c);
    }

    /**
     * Returns HH:mm:ss for a timestamp from today and MM/dd/yy for any other, using the default
     * time zone.
     */
    public static String getTimeStamp(long timeStamp) {
        SimpleDateFormat sdf = new SimpleDateFormat("D",Locale.US);
        long timeStampNow = System.currentTimeMillis();
        Date now = new Date(timeStampNow);
        Date date = new Date(timeStamp);
        SimpleDateFormat sdf1;
        // "D" is the day of the year. The added 24-hour limit stops a timestamp from the same
        // calendar day a year earlier from showing as a time.
        if(sdf.format(now).equalsIgnoreCase( sdf.format(date) ) && (timeStampNow - timeStamp <= 1000 * 60 * 60 * 24)) {
            sdf1 = new SimpleDateFormat("HH:mm:ss",Locale.US);
        }
        else {
            sdf1 = new SimpleDateFormat("MM/dd/yy",Locale.US);
        }
        return sdf1.format(date);
    }

    /**
     * The minutes are converted to milliseconds and added to the start; for example, 90 minutes
     * adds 5,400,000 ms.
     */
    public static long getVictoryTime(long startTime, int minutes) {
        return startTime + (minutes * 1000 * 60);
    }

    /**
     * Formats a countdown as H:MM when an hour or more is left and as M:SS below that. A time past
     * victoryTime shows "0:00", and equal times also reach "0:00" through the else branch.
     */
    public static String getTimeRemaining(long currentTime, long victoryTime) {
        String timeRemaining;
        if(currentTime > victoryTime) {
            timeRemaining = "0:00";
        }
        else {
            long timeLeft =  victoryTime - currentTime;
            // Worked case: 3,725,000 ms left gives hours 1 and minutes 62 - 60 = 2, so the result
            // is "1:02".
            int hours = (int) timeLeft / (1000*60*60);
            int minutes = (int) timeLeft / (1000*60) - (hours * 60);
            if(hours > 0) {

                timeRemaining = hours + ":" + String.format("%02d", minutes);
            }
            else {
                // Worked case: 125,000 ms left gives minutes 2 and seconds 125 - 120 = 5, so the
                // result is "2:05".
                long seconds = timeLeft / 1000 - minutes * 60;
                timeRemaining = minutes + ":" + String.format("%02d",  seconds);
            }
        }
        return timeRemaining;
    }

    /**
     * Gives the whole hours left, using the same arithmetic as getTimeRemaining, or 0 once
     * victoryTime has passed.
     */
    public static int getHours(long currentTime, long victoryTime) {
        int hours;
        if(currentTime > victoryTime) {
            hours = 0;
        }
        else {
            long timeLeft =  victoryTime - currentTime;
            hours = (int) timeLeft / (1000*60*60);
        }
        return hours;
    }

    /**
     * Gives the minutes left beyond whole hours, in the range 0–59, or 0 once victoryTime has
     * passed; for 3,725,000 ms it returns 2.
     */
    public static int getMinutes(long currentTime, long victoryTime) {
        int minutes;
        if(currentTime > victoryTime) {
            minutes = 0;
        }
        else {
            long timeLeft =  victoryTime - currentTime;
            int hours = (int) timeLeft / (1000*60*60);

            minutes =  (int)timeLeft / (1000*60) - (hours * 60);
        }
        return minutes;
    }

    /**
     * Reverses GameType.getValue; any other int maps to MULTIPLAYER_ONE_DEVICE.
     */
    public static GameType getGameType(int gt) {
        GameType type;
        switch(gt)
        {
            case 0:
                type = GameType.SINGLE_PLAYER;
                break;
            case 1:
                type = GameType.MULTIPLAYER_ONE_DEVICE;
                break;
            case 2:
                type = GameType.MULTIPLAYER_BLUETOOTH;
                break;
            default:
                type = GameType.MULTIPLAYER_ONE_DEVICE;
                break;
        }
        return type;
    }

    /**
     * Reverses ServerType.getValue; any int that is not 0 or 1 maps to LITE.
     */
    public static ServerType getServerType(int st) {
        ServerType type;
        switch(st)
        {
            case 0:
                type = ServerType.LITE;
                break;
            case 1:
                type = ServerType.PRO;
                break;
            default:
                type = ServerType.LITE;
                break;
        }
        return type;
    }

    /**
     * Reverses GameStyle.getValue; any int that is not 0 or 1 maps to REGULAR.
     */
    public static GameStyle getGameStyle(int gs) {
        GameStyle style;
        switch(gs) {
            case 0:
                style = GameStyle.REGULAR;
                break;
            case 1:
                style = GameStyle.LOCKOUT;
                break;
            default:
                style = GameStyle.REGULAR;
                break;
        }
        return style;
    }

    /**
     * Reverses DeviceType.getValue; any int that is not 0 or 1 maps to SERVER.
     */
    public static DeviceType getDeviceType(int dt) {
        DeviceType type;
        switch(dt)
        {
            case 0:
                type = DeviceType.SERVER;
                break;
            case 1:
                type = DeviceType.CLIENT;
                break;
            default:
                type = DeviceType.SERVER;
                break;
        }
        return type;
    }

    /**
     * Reverses GameCategory.getValue; any int outside 0–3 maps to SCAVENGER.
     */
    public static GameCategory getGameCategory(int gc) {
        GameCategory category;
        switch(gc)
        {
            case 0:
                category = GameCategory.SCAVENGER;
                break;
            case 1:
                category = GameCategory.LICENSEPLATES;
                break;
            case 2:
                category = GameCategory.CARLOGOS;
                break;
            case 3:
                category = GameCategory.ROADSIGNS;
                break;
            default:
                category = GameCategory.SCAVENGER;
                break;
        }
        return category;
    }

    /**
     * Uses reflection over the generated R.drawable fields to count the resource names that start
     * with the prefix, for example every name starting with "lp".
     */
    public static int getPicCount(String startsWith) {
        int numPics = 0;
        final Field[] fields = com.ds.travelgamelibrary.R.drawable.class
                .getFields();
        for (Field f : fields) {
            if (f.getName().startsWith(startsWith)) {
                numPics++;
            }
        }
        return numPics;
    }

    /**
     * An empty entry means the maximum. A number is parsed and capped at maxPoints, so "500" with
     * a maximum of 216 gives 216. Text that is not a number makes Integer.valueOf throw
     * NumberFormatException, which is not caught here.
     */
    public static int formatPointsInput(String pointsInput, int maxPoints) {
        int points;
        if(!pointsInput.equalsIgnoreCase("")) {
            points = Integer.valueOf(pointsInput);
            if(points > maxPoints) {
                points = maxPoints;
            }
        }
        else
            points = maxPoints;
        return points;
    }

    /**
     * For scavenger games the maximum comes from the board size; for other categories it is the
     * number of drawables that carry the category's prefix.
     */
    public static int getMaxPoints(GameDetails gameDetails, boolean travelPro) {
        int max;
        if(gameDetails.getGameCategory() == GameCategory.SCAVENGER) {
            int boardSize;

            if(gameDetails.getGameStyle() == GameStyle.LOCKOUT) {
                boardSize = SCAVENGERBOARDSIZE;
            }
            else {
                if(gameDetails.getNumPlayers() == 1) {
                    boardSize = SCAVENGERBOARDSIZE;
                }
                else {
                    // Worked case: a regular game with 4 players gets 48 / 4 = 12 tiles per board.
                    boardSize =MAXSCAVENGERPICSPERLEVEL / gameDetails.getNumPlayers();
                }
            }
            if(travelPro) {
                // Each tile is worth 2 + 4 + 3 = 9 points in the pro game and 2 points otherwise,
                // which agrees with the level point table in HELP_SCAVENGER. A 24-tile board
                // therefore gives 216 or 48.
                max = (boardSize * 2) + (boardSize * 4) + (boardSize * 3);
            }
            else {
                max = boardSize * 2;
            }
        }
        else {
            max = getPicCount(gameDetails.getGameCategory().getStartsWith());
        }
        return max;
    }

    /**
     * Decodes in two passes. The first reads only the image size; the second decodes pixels at a
     * power-of-two sample size chosen for boxSize. The resource is opened twice because the first
     * decode uses up its stream.
     */
    public static Bitmap scaleBitmap(Context context, int id, int boxSize) {
        BitmapFactory.Options o = new BitmapFactory.Options();
        // Bounds-only mode fills outWidth and outHeight without allocating any pixels.
        o.inJustDecodeBounds = true;
        InputStream boundsStream = context.getResources().openRawResource(id);
        BitmapFactory.decodeStream(boundsStream, null, o);
        try { boundsStream.close(); } catch (IOException e) {}

        int boxWidth = boxSize;
        int boxHeight = boxSize;
        int scale = 1;
        if (o.outHeight > boxHeight || o.outWidth > boxWidth) {
            // The formula is 2 to the power round(log2(largest side / box)). A 1000 px image in a
            // 125 box gives scale 8, or 125 px. A 300 px image gives round(1.26) = 1, so scale 2
            // and 150 px, which means the result can come out larger than the box.
            scale = (int)Math.pow(2, (int) Math.round(Math.log(boxWidth / (double) Math.max(o.outHeight, o.outWidth)) / Math.log(0.5)));
        }
        BitmapFactory.Options o2 = new BitmapFactory.Options();
        o2.inSampleSize = scale;
        InputStream imageStream = context.getResources().openRawResource(id);
        Bitmap bitmap = BitmapFactory.decodeStream(imageStream, null, o2);
        try { imageStream.close(); } catch (IOException e) {}
        return bitmap;


    }

    /**
     * Null becomes empty text. On API 24 and later the legacy mode is passed explicitly; earlier
     * versions use the one-argument call.
     */
    @SuppressLint("NewApi")
    @SuppressWarnings("deprecation")
    public static Spanned fromHtml(String string) {
        Spanned spanned = null;
        if(string == null) {
            spanned = new SpannableString("");
        }
        else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
            spanned = Html.fromHtml(string, Html.FROM_HTML_MODE_LEGACY);
        }
        else
            spanned = Html.fromHtml(string);
        return spanned;

    }

    /**
     * Reads the single boolean in mute.dat. If the file does not exist, the method creates it
     * holding false and returns false; a read error also returns false.
     */
    public static boolean loadMute(Context context) {
        boolean isMute = false;
        DataInputStream is;
        File f = context.getFileStreamPath(MUTEDATA);
        boolean exists = f.exists();
        try {
            if (exists) {
                FileInputStream inputStream = context.openFileInput(MUTEDATA);
                is = new DataInputStream(inputStream);
                isMute = is.readBoolean();
                is.close();
            }
            else {
                Utils.saveMute(context, false);
            }
        } catch (FileNotFoundException er) {

        } catch (IOException er) {

        }
        return isMute;
    }

    /**
     * openFileOutput in private mode replaces the earlier contents, so the file always holds
     * exactly one boolean.
     */
    public static void saveMute(Context context, boolean isMute) {
        DataOutputStream os = null;
        try {
            FileOutputStream outputStream = context.openFileOutput(MUTEDATA, Context.MODE_PRIVATE);
            os = new DataOutputStream(outputStream);
            os.writeBoolean(isMute);
            os.flush();
            os.close();
        } catch (FileNotFoundException er) {

        } catch (IOException er) {
            if (os != null) {
                try {
                    os.close();
                }
                catch(IOException er2) {

                }
            }
        }
    }

    /**
     * Overwrites the category's file with the first NUMSAVEGAMES entries. highScores must hold at
     * least five entries, because get(x) past the end throws an unchecked exception that is not
     * caught here.
     */
    public static void saveHighScores(Context context, List<HighScore> highScores, GameCategory category) {
        DataOutputStream os = null;
        try {
            FileOutputStream outputStream = context.openFileOutput(category.toString(), Context.MODE_PRIVATE);
            os = new DataOutputStream(outputStream);
            // The field order here must match the read order in loadHighScore and
            // loadAllHighScores.
            for(int x = 0; x < NUMSAVEGAMES; x++) {
                os.writeUTF(highScores.get(x).getName());
                os.writeFloat(highScores.get(x).getPointsPerHour());
                os.writeInt(highScores.get(x).getPoints());
            }
            os.flush();
            os.close();
        } catch (FileNotFoundException er) {

        } catch (IOException er) {
            if (os != null) {
                try {
                    os.close();
                }
                catch(IOException er2) {

                }
            }
        }
    }

    /**
     * Writes five placeholder records (the name "Travel Game" with 0 points per hour and 0 points)
     * for every category, replacing any existing scores.
     */
    public static void createHighScoreFile(Context context) {
        DataOutputStream os = null;
        for(GameCategory category: GameCategory.values()) {
            try {
                FileOutputStream outputStream = context.openFileOutput(category.toString(), Context.MODE_PRIVATE);
                os = new DataOutputStream(outputStream);
                for(int x = 0; x < NUMSAVEGAMES; x++) {
                    os.writeUTF("Travel Game");
                    os.writeFloat(0);
                    os.writeInt(0);
                }
                os.flush();
                os.close();
            } catch (FileNotFoundException er) {

            } catch (IOException er) {
                if (os != null) {
                    try {
                        os.close();
                    }
                    catch(IOException er2) {

                    }
                }
            }
        }
    }

    /**
     * Returns an empty list when the category has no file. If a read fails partway, the list holds
     * only the complete records read before the failure.
     */
    public static List<HighScore> loadHighScore(Context context, GameCategory category) {
        List<HighScore> highScoreList = new ArrayList<HighScore>();
        File f = context.getFileStreamPath(category.toString());
        boolean exists = f.exists();
        try {
            DataInputStream is;
            if (exists) {
                FileInputStream inputStream = context.openFileInput(category.toString());
                is = new DataInputStream(inputStream);
                for(int x = 0; x < NUMSAVEGAMES; x++) {
                    // The three reads run left to right before the constructor, so a failed read
                    // adds no partial record.
                    highScoreList.add(new HighScore(is.readUTF(),is.readFloat(), is.readInt()));
                }
                is.close();
            }
        } catch (FileNotFoundException er) {

        } catch (IOException er) {

        }
        return highScoreList;
    }

    /**
     * Appends the records of each existing category file in enum order, five per file. A missing
     * file moves the later categories to earlier positions, so a position alone does not identify
     * a category.
     */
    public static List<HighScore> loadAllHighScores(Context context) {
        List<HighScore> highScoreList = new ArrayList<HighScore>();
        DataInputStream is;
        for(GameCategory category: GameCategory.values()) {
            File f = context.getFileStreamPath(category.toString());
            boolean exists = f.exists();
            try {
                if (exists) {
                    FileInputStream inputStream = context.openFileInput(category.toString());
                    is = new DataInputStream(inputStream);
                    for(int x = 0; x < NUMSAVEGAMES; x++) {
                        highScoreList.add(new HighScore(is.readUTF(),is.readFloat(), is.readInt()));
                    }
                    is.close();
                }
            } catch (FileNotFoundException er) {

            } catch (IOException er) {

            }
        }
        return highScoreList;
    }

}
