/*
 * Maps model ids to sprite sheets and draws them. Each id owns four bytes of MODEL_TABLE, and the
 * first byte indexes both MODEL_NAMES and models. Loading takes two steps: markLoadAll flags the
 * types the given ids use, then loadAll reads each flagged type's resource into a SpriteSheet, and
 * unloadAll drops them all. getModelSize and getBoundsHeight turn frame and table data into
 * FixedMath values, and drawModel draws through the static graphics field, which must be set
 * first.
 */
package app.engine;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class ModelTable {
    /**
     * The index here is the model type, and each name is loadMarks from name + ".ajo".
     */
    public static final String[] MODEL_NAMES = {
        "DDerby_tree_palm240", "DDerby_tree_grass240", "DDerby_treepine240", 
        "DDerby_cityenv240", "DDerby_desertenv240", "DDerby_grassenv240", 
        "DDerby_curves240", "DDerby_powerups240", "roadsurface1", 
        "roadsurface2", "roadsurface3", "roadblock0", 
        "roadblock1", "roadblock2", "roadblock3", 
        "roadblock4", "roadblock5", "roadblock6", 
        "DDerby_cone240", "box", "can", 
        "act_roadblock"
    };
    /**
     * Four bytes per model id, read by the accessors at the end (type, variant, parameter, flag);
     * modelId 5 reads entries 20 to 23, and valid ids run from 0 to MODEL_TABLE.length / 4 - 1.
     */
    public static final byte[] MODEL_TABLE = {
        0, 0, 0, 0,
        1, 0, 0, 0,
        1, 1, 0, 0,
        1, 2, 0, 0,
        2, 0, 0, 0,
        2, 1, 0, 0,
        2, 2, 0, 0,
        3, 0, 0, 0,
        3, 1, 0, 0,
        3, 2, 0, 0,
        3, 3, 0, 0,
        3, 4, 0, 0,
        3, 5, 0, 0,
        4, 0, 0, 0,
        4, 1, 0, 0,
        4, 2, 0, 0,
        4, 3, 0, 0,
        4, 4, 0, 0,
        4, 5, 0, 0,
        5, 0, 0, 0,
        5, 1, 0, 0,
        5, 2, 0, 0,
        5, 3, 0, 0,
        5, 4, 0, 0,
        5, 5, 0, 0,
        5, 6, 0, 0,
        5, 7, 0, 0,
        5, 8, 0, 0,
        5, 9, 0, 0,
        5, 10, 0, 0,
        5, 11, 0, 0,
        6, 0, 0, 1,
        6, 1, 0, 1,
        6, 2, 0, 1,
        6, 3, 0, 1,
        6, 4, 0, 1,
        6, 5, 0, 1,
        6, 6, 0, 1,
        7, 0, 0, 1,
        7, 1, 0, 1,
        7, 2, 0, 1,
        7, 3, 0, 1,
        8, 0, 0, 1,
        9, 0, 0, 1,
        10, 0, 0, 1,
        11, 7, 0, 1,
        12, 0, 0, 1,
        12, 1, 0, 1,
        13, 0, 0, 1,
        14, 1, 40, 1,
        15, 0, 40, 1,
        16, 0, 0, 0,
        17, 4, 0, 1,
        18, 0, 6, 1,
        19, 0, 6, 1,
        20, 0, 6, 1,
        20, 1, 6, 1,
        21, 0, 6, 1,
        21, 3, 6, 1
    };
    /**
     * One flag per type; markLoad sets it and loadAll reads it.
     */
    private static boolean[] loadMarks;
    public static SpriteSheet[] models;
    public static Graphics graphics;
    
    public static boolean hasFlag(final int modelId) {
        return getModelFlag(modelId) == 1;
    }
    
    public static int[] getModelSize(final int modelId) {
        final int[] size = new int[2];
        final byte type = getModelType(modelId);
        final byte frame = getModelVariant(modelId);
        final SpriteSheet sheet = ModelTable.models[type];
        // Takes the variant's frame at time 0, so the size does not follow the animation.
        final int frameIndex = sheet.frameAt(frame, 0L, true);
        // Masking makes the frame id byte read as 0..255 instead of a signed value.
        final int frameId = sheet.frameIds[frameIndex] & 0xFF;
        // Dimensions are halved before conversion and integer division drops the odd pixel, so
        // width 15 gives toFixed(7).
        size[0] = FixedMath.toFixed(sheet.frameWidth(frameId) / 2);
        size[1] = FixedMath.toFixed(sheet.frameHeight(frameId) / 2);
        return size;
    }
    
    public static int getBoundsHeight(final int modelId) {
        return FixedMath.toFixed(getModelParam(modelId));
    }
    
    /**
     * Marks are cleared too, so a later loadAll loads nothing until types are marked again.
     */
    public static void unloadAll() {
        for (int i = 0; i < ModelTable.MODEL_NAMES.length; ++i) {
            ModelTable.loadMarks[i] = false;
            ModelTable.models[i] = null;
        }
    }
    
    public static void loadAll() {
        try {
            final byte[] buf = new byte[100];
            // Marks stay set, so a second loadAll reloads the same types; an IOException ends the
            // loop and leaves later types unloaded.
            for (int i = 0; i < ModelTable.MODEL_NAMES.length; ++i) {
                if (ModelTable.loadMarks[i]) {
                    final DataInputStream stream = FileLoader.open(ModelTable.MODEL_NAMES[i] + ".ajo");
                    final ByteArrayOutputStream bao = new ByteArrayOutputStream();
                    int count;
                    try {
                        while ((count = stream.read(buf)) != -1) {
                            bao.write(buf, 0, count);
                        }
                    }
                    finally {
                        stream.close();
                    }
                    ModelTable.models[i] = new SpriteSheet(bao.toByteArray(), 0, true);
                    // Called once for each file loaded.
                    ConfigLoadState.finishLoad();
                }
            }
        }
        catch (IOException e) {
            e.printStackTrace();
        }
    }
    
    private static void markLoad(final int modelId) {
        if (modelId < 0) {
            System.out.println("Actor.setLoad()");
        }
        final byte type = getModelType(modelId);
        ModelTable.loadMarks[type] = true;
    }
    
    /**
     * Only the first count entries of ids are read, each as a signed byte.
     */
    public static void markLoadAll(final byte[] ids, final int count) {
        for (int i = 0; i < count; ++i) {
            markLoad(ids[i]);
        }
    }
    
    public static void drawModel(final int modelId, final int x, final int y, final int pass) {
        final byte type = getModelType(modelId);
        final byte frame = getModelVariant(modelId);
        // For model 50, pass selects which frames show. Frame ids 3 to 6 are hidden when pass
        // is 1, and all other values when pass is 0.
        if (modelId == 50) {
            // The frame is chosen from the current time, the same way the draw call below picks
            // it.
            final byte frameId = ModelTable.models[type].frameIds[ModelTable.models[type].frameAt(frame, System.currentTimeMillis(), true)];
            if (frameId != 3 && frameId != 4 && frameId != 5 && frameId != 6) {
                if (pass == 0) {
                    return;
                }
            }
            else if (pass == 1) {
                return;
            }
        }
        // The models entry for this type must have been loaded by loadAll before drawing.
        ModelTable.models[type].draw(ModelTable.graphics, frame, System.currentTimeMillis(), x, y, 0, true);
    }
    
    public static byte getModelType(final int modelId) {
        return ModelTable.MODEL_TABLE[modelId * 4];
    }
    
    public static byte getModelVariant(final int modelId) {
        return ModelTable.MODEL_TABLE[modelId * 4 + 1];
    }
    
    private static byte getModelParam(final int modelId) {
        return ModelTable.MODEL_TABLE[modelId * 4 + 2];
    }
    
    private static byte getModelFlag(final int modelId) {
        return ModelTable.MODEL_TABLE[modelId * 4 + 3];
    }
    
    static {
        ModelTable.loadMarks = new boolean[ModelTable.MODEL_NAMES.length];
        ModelTable.models = new SpriteSheet[ModelTable.MODEL_NAMES.length];
    }
}
