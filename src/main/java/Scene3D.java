/*
 * Builds and places the M3G objects of a scene: up to ten skinned character meshes, a box and lid
 * mesh pair, three sprites and a background that clears only depth. The GameState constructor
 * fills per-slot offset tables. initScene loads the box meshes and creates the background and
 * sprites, and initCharacter loads, skins and places one character slot. Each placed object pairs
 * a Transform with a 16-float row-major copy: read the transform into the array, edit translation
 * entries 3, 7 and 11, then set it back. setBoxAppearance swaps box textures at run time, and
 * setOrientation and computeCross derive facing and side vectors from the x/z translations of two
 * matrices.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.Background;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Loader;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Object3D;
import javax.microedition.m3g.PolygonMode;
import javax.microedition.m3g.SkinnedMesh;
import javax.microedition.m3g.Sprite3D;
import javax.microedition.m3g.Texture2D;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.World;

public final class Scene3D {

    // === Core References ===

    public GameState game = null;

    // === Character Data ===
    public SkinnedMesh[] characters;

    /**
     * One Transform per character slot, filled by initCharacter and replaced by resetTransforms;
     * the index matches characters.
     */
    public Transform[] characterTransforms;

    /**
     * Row-major copy of each character transform; entries 3 and 11 hold its x and z translation.
     */
    public float[][] characterMatrices;

    /**
     * Per-slot (x, z) start positions used by initCharacter and by resetTransforms when gameMode
     * is 3; rows 5-9 repeat rows 0-4.
     */
    public float[][] startOffsets;

    /**
     * (x, z) positions that resetTransforms uses for slots 0-4 in any game mode other than 3.
     */
    public float[][] alternateOffsets;

    // === Background ===
    public Background background;

    // === Temporary Vectors ===
    public float[] direction = new float[3];

    /**
     * Duplicate of the node with user ID 29 in world "s_0"; its submesh 0 appearance is edited by
     * uploadTexture.
     */
    public Mesh boxMesh = null;
    public Mesh lidMesh = null;
    public Transform boxTransform = new Transform();
    public float[] boxMatrix = new float[16];
    public Transform lidTransform = new Transform();
    public float[] lidMatrix = new float[16];
    /**
     * Created on the first upload with key 0, then refilled in place by later uploads with that
     * key; backTexture does the same for key 1.
     */
    public Image2D frontTexture = null;
    public Image2D backTexture = null;
    /**
     * Scratch vector for computeCross, overwritten on every call.
     */
    public float[] lightDirection = new float[3];
    public float[] vector = new float[3];
    /**
     * Scratch vector for setOrientation; direction is the other one.
     */
    public float[] sideVector = new float[3];

    public Sprite3D[] sprites;
    public Transform[] spriteTransforms;
    public float[][] spriteMatrices;

    public Scene3D(GameState game) {
        this.game = game;
        characters = new SkinnedMesh[10];
        characterTransforms = new Transform[10];
        characterMatrices = new float[10][16];
        startOffsets = new float[][] {
                {   0,   9},
                { -16, -10},
                {   9, -24},
                {  16,  -8},
                {   0,   0},
                {   0,   9},
                { -16, -10},
                {   9, -24},
                {  16,  -8},
                {   0,   0}
        };
        alternateOffsets = new float[][] {
                {-0.0F, 8},
                {-20, -6},
                {-14, -20},
                {14, -20},
                {20, -6},
                {-0.0F, 8},
                {-20, -6},
                {-14, -20},
                {14, -20},
                {20, -6}
        };

    }

    // === Background Initialization ===
    private void initBackground() {
        // initScene later replaces this object with createBackground, and initCharacter(0)
        // replaces it again.
        background = new Background();
        background.setColorClearEnable(false);
        background.setDepthClearEnable(true);

    }

    // === World Loading ===
    private World loadWorld(String name) {
        // Returns the first World in the file, or null when the file has none or loading throws.
        Object3D[] loaderObjects = null;
        World world = null;

        try {
            // For example, name "s_0" resolves to the resource "/s_0.m3g".
            String resPath = "/" + name + ".m3g";

            loaderObjects = Loader.load(resPath);

            for (int i = 0; i < loaderObjects.length; i++) {
                if (loaderObjects[i] instanceof World) {
                    world = (World) loaderObjects[i];
                    break;
                }
            }

        } catch (Exception assetLoadException) {
            // Only errorSource is recorded, so callers get null and fail on their first find call.
            game.errorSource = "loadGameWorld = ";
        }

        return world;

    }

    // Background is instantiated with the color property disabled and depth buffer clearing enabled before rendering begins.
    private static Background createBackground() {

        Background backgroundObject = new Background();

        backgroundObject.setColorClearEnable(false);
        backgroundObject.setDepthClearEnable(true);

        return backgroundObject;
    }

    // === Texture Application ===
    private void applyTexture(Mesh mesh, String textureName, int idx) {
        // Builds a new Appearance for submesh idx. If loadImage returns null, the Image2D
        // constructor throws, and initCharacter catches that.
        Image texImage = null;
        Image2D skinImage = null;
        Appearance texApp = null;
        Texture2D tex2D = null;
        PolygonMode meshSetup = null;
        CompositingMode alpha = null;

        texImage = loadImage(textureName);
        // Skins are RGB, so any PNG alpha is dropped.
        skinImage = new Image2D(Image2D.RGB, texImage);
        texApp = new Appearance();
        tex2D = new Texture2D(skinImage);

        // The texture colour replaces the lit colour. Compositing is REPLACE as well, so no alpha
        // blending is applied.
        tex2D.setBlending(Texture2D.FUNC_REPLACE);

        // Makes mesh visible and applies face culling, perspective correction settings,
        // texture binding, and compositing before assigning the appearance.
        mesh.setRenderingEnable(true);

        // Perspective correction is off here but on in uploadTexture.
        meshSetup = new PolygonMode();
        meshSetup.setCulling(PolygonMode.CULL_BACK);
        meshSetup.setPerspectiveCorrectionEnable(false);

        texApp.setTexture(0, tex2D);
        texApp.setPolygonMode(meshSetup);

        // Depth test and depth write are on, so characters hide each other by depth; the box
        // appearances turn both off.
        alpha = new CompositingMode();
        alpha.setBlending(CompositingMode.REPLACE);
        alpha.setColorWriteEnable(true);
        alpha.setAlphaWriteEnable(false);
        alpha.setDepthTestEnable(true);
        alpha.setDepthWriteEnable(true);

        texApp.setCompositingMode(alpha);
        mesh.setAppearance(idx, texApp);

    }

    /**
     * Resolves "/" + uri + ".png" as a resource. On failure it prints the name and returns null,
     * so callers receive a null Image.
     */
    public static Image loadImage(String uri) {
        Image image = null;
        try {
            String resPath = "/" + uri + ".png";
            image = Image.createImage(resPath);

        } catch (Exception ex) {
            System.out.println("str = " + uri + " init error");
        }

        return image;

    }

    // === Orientation ===

    public final void setOrientation(float[] outMatrix, float[] srcMatrixA, int up_x, int up_y, int up_z, Transform trans) {

        // Only the x (3) and z (11) translation differences are used. direction[1] is never
        // written in this class, so it stays 0.
        direction[0] = srcMatrixA[3] - outMatrix[3];
        direction[2] = srcMatrixA[11] - outMatrix[11];

        // Example: out at (0, 0) and target at (3, 4) give length 5, direction (0.6, 0, 0.8) and
        // side (-0.8, 0, 0.6).
        double length = Math.sqrt(direction[0] * direction[0] + direction[2] * direction[2]);

        // When both positions share x and z, neither outMatrix nor trans changes; only a message
        // is printed.
        if (length != 0) {

            double length_inv = 1 / length;
            direction[0] *= length_inv;
            direction[2] *= length_inv;

            sideVector[0] = -direction[2];
            sideVector[1] = 0;
            sideVector[2] = direction[0];

            // Column 0 gets the negated side vector, column 1 the given up vector and column 2 the
            // direction. Entries 3, 7 and 11 are left alone, so the object keeps its position.
            outMatrix[0] = -sideVector[0];
            outMatrix[4] = 0;
            outMatrix[8] = -sideVector[2];
            outMatrix[1] = up_x;
            outMatrix[5] = up_y;
            outMatrix[9] = up_z;
            outMatrix[2] = direction[0];
            outMatrix[6] = direction[1];
            outMatrix[10] = direction[2];
            outMatrix[12] = 0;
            outMatrix[13] = 0;
            outMatrix[14] = 0;
            outMatrix[15] = 1;

            // Only trans is updated; the caller must still apply it to its node.
            trans.set(outMatrix);

        } else {

            System.out.println("length == 0");
        }

    }

    // === Chest Texture Assignment ===
    public final void setBoxAppearance(int index) {

        try {

            // The lid image comes from sResources and the box image from dResources for the same
            // index.
            Image image = loadImage(GameData.sResources[index]);
            System.gc();
            Image endImage = loadImage(GameData.dResources[index]);
            // The box uses key 0 (frontTexture) and culls back faces, and the lid uses key 1
            // (backTexture) and culls front faces. Any exception, including an index out of range,
            // is printed with the index.
            uploadTexture(boxMesh, endImage, PolygonMode.CULL_BACK, 0);
            uploadTexture(lidMesh, image, PolygonMode.CULL_FRONT, 1);

        } catch (Exception error) {

            System.out.println("setBoxApp " + error.toString() + " a = " + index);
        }

    }

    // === Chest Mesh Setup ===
    private void initBoxes() {

        // Nodes 29 and 28 are duplicated, so the meshes no longer depend on the loaded world.
        World world = loadWorld("s_0");

        boxMesh = (Mesh) (world.find(29).duplicate());
        lidMesh = (Mesh) (world.find(28).duplicate());

        boxMesh.getTransform(boxTransform);
        lidMesh.getTransform(lidTransform);

        boxTransform.get(boxMatrix);
        lidTransform.get(lidMatrix);

        // Writing 40 on the diagonal replaces whatever rotation or scale those entries held and
        // centres the box at the origin.
        boxMatrix[0] = 40;
        boxMatrix[10] = 40;
        boxMatrix[5] = 40;

        boxMatrix[3] = 0;
        boxMatrix[11] = 0;
        boxMatrix[7] = 0;

        // The lid is scaled to 15 and lowered to y = -6.
        lidMatrix[0] = 15;
        lidMatrix[10] = 15;
        lidMatrix[5] = 15;

        lidMatrix[3] = 0;
        lidMatrix[11] = 0;
        lidMatrix[7] = -6;

        // Only the Transform fields are updated; the meshes keep their loaded transforms until
        // setTransform is called with them.
        lidTransform.set(lidMatrix);
        boxTransform.set(boxMatrix);

    }

    // === Mesh Texture Upload ===

    private void uploadTexture(Mesh mesh, Image texture, int culling, int key) {
        // There are three branches: the first upload for key 0, the first upload for key 1, and
        // any later upload. Only the first two rebuild the mesh appearance and use mesh and
        // culling.
        try {
            int w = texture.getWidth();

            if (null == frontTexture && 0 == key) {

                // The image is square, sized by the PNG width alone. Created without pixels, it is
                // mutable, so set can refill it later.
                frontTexture = new Image2D(Image2D.RGBA, w, w);

                int[] arr = new int[texture.getWidth() * texture.getHeight()];

                texture.getRGB(arr, 0, texture.getWidth(), 0, 0, texture.getWidth(), texture.getHeight());

                // ARGB -> RGBA
                for (int i = 0; i < arr.length; i++) {
                    // Moves alpha from the top byte to the bottom. Example: 0x80FF2040 becomes
                    // 0xFF204080.
                    arr[i] = (arr[i] >>> 24) | (arr[i] << 8);
                }

                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                DataOutputStream dos = new DataOutputStream(baos);

                for (int i = 0; i < arr.length; i++) {
                    // DataOutputStream writes ints big-endian, so each pixel becomes the bytes R,
                    // G, B, A, which matches the RGBA format.
                    dos.writeInt(arr[i]);
                }

                byte[] bs = baos.toByteArray();

                dos.close();
                baos.close();

                if (0 == key) {
                    frontTexture.set(0, 0, w, w, bs);
                } else {
                    backTexture.set(0, 0, w, w, bs);
                }

                // Reuses submesh 0's existing appearance and texture object and only swaps in the
                // new image. If either is missing, a NullPointerException reaches the catch below.
                Appearance app = mesh.getAppearance(0);

                Texture2D tmpText = app.getTexture(0);
                tmpText.setImage(frontTexture);
                tmpText.setBlending(Texture2D.FUNC_REPLACE);
                app.setTexture(0, tmpText);

                // Depth test and depth write are off, so the box and lid are layered by draw order
                // alone.
                CompositingMode alpha = new CompositingMode();
                alpha.setBlending(CompositingMode.REPLACE);
                alpha.setColorWriteEnable(true);
                alpha.setAlphaWriteEnable(false);
                alpha.setDepthTestEnable(false);
                alpha.setDepthWriteEnable(false);
                app.setCompositingMode(alpha);

                PolygonMode texPolyMode = new PolygonMode();

                // The culling mode comes from the caller: back for the box and front for the lid,
                // so each mesh hides opposite faces.
                texPolyMode.setCulling(culling);
                texPolyMode.setPerspectiveCorrectionEnable(true);
                app.setPolygonMode(texPolyMode);

                mesh.setAppearance(0, app);

            } else if (null == backTexture && 1 == key) {

                backTexture = new Image2D(Image2D.RGBA, w, w);

                int[] arr = new int[texture.getWidth() * texture.getHeight()];

                texture.getRGB(arr, 0, texture.getWidth(), 0, 0, texture.getWidth(), texture.getHeight());

                for (int i = 0; i < arr.length; i++) {
                    arr[i] = (arr[i] >>> 24) | (arr[i] << 8);
                }

                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                DataOutputStream dos = new DataOutputStream(baos);

                for (int i = 0; i < arr.length; i++) {
                    dos.writeInt(arr[i]);
                }

                byte[] bs = baos.toByteArray();

                dos.close();
                baos.close();

                if (0 == key) {
                    frontTexture.set(0, 0, w, w, bs);
                } else {
                    backTexture.set(0, 0, w, w, bs);
                }

                Appearance app = mesh.getAppearance(0);

                Texture2D tmpText = app.getTexture(0);
                tmpText.setImage(backTexture);
                tmpText.setBlending(Texture2D.FUNC_REPLACE);
                app.setTexture(0, tmpText);

                CompositingMode alpha = new CompositingMode();
                alpha.setBlending(CompositingMode.REPLACE);
                alpha.setColorWriteEnable(true);
                alpha.setAlphaWriteEnable(false);
                alpha.setDepthTestEnable(false);
                alpha.setDepthWriteEnable(false);
                app.setCompositingMode(alpha);

                PolygonMode texPolyMode = new PolygonMode();

                texPolyMode.setCulling(culling);
                texPolyMode.setPerspectiveCorrectionEnable(true);
                app.setPolygonMode(texPolyMode);

                mesh.setAppearance(0, app);

            } else {

                // Only the pixels of the existing Image2D are replaced, and the texture already
                // bound shows them. The new PNG must cover the first image's w × w region.
                int[] arr = new int[texture.getWidth() * texture.getHeight()];

                texture.getRGB(arr, 0, texture.getWidth(), 0, 0, texture.getWidth(), texture.getHeight());

                for (int i = 0; i < arr.length; i++) {
                    arr[i] = (arr[i] >>> 24) | (arr[i] << 8);
                }

                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                DataOutputStream dos = new DataOutputStream(baos);

                for (int i = 0; i < arr.length; i++) {
                    dos.writeInt(arr[i]);
                }

                byte[] bs = baos.toByteArray();

                dos.close();
                baos.close();

                if (0 == key) {
                    frontTexture.set(0, 0, w, w, bs);
                } else {
                    backTexture.set(0, 0, w, w, bs);
                }

            }

        } catch (Exception ex) {
            // Failures are only printed, and the textures may be left partly updated.
            System.out.println("polkjhgtyui" + ex.toString());
        }

    }

    /**
     * initBoxes runs outside the try, so its exceptions reach the caller. Sprite failures set
     * loadSuccess to false and record the message.
     */
    public final void initScene() {

        initBoxes();
        initBackground();

        try {
            initSprites();

            background = createBackground();

        } catch (Exception e) {
            game.loadSuccess = false;
            game.errorMessage = e.toString();
            game.errorSource = "initScene = ";
        }
    }

    // Writes the horizontal cross product of the normalized direction between two matrices
    // and the given up vector into destMatrix, scaled by sideScale (y is zeroed).
    public final void computeCross(float[] refMatrix, float[] srcMatrix, float[] destMatrix, int up_x, int up_y, int up_z, float sideScale) {

        // y is forced to 0, so only the horizontal direction counts. If the two positions share x
        // and z, the inverse length is infinite and the results become NaN.
        lightDirection[0] = srcMatrix[3] - refMatrix[3];
        lightDirection[1] = 0;
        lightDirection[2] = srcMatrix[11] - refMatrix[11];

        float length_inv = 1 / (float) Math.sqrt((lightDirection[0] * lightDirection[0]) + (lightDirection[1] * lightDirection[1])
                + (lightDirection[2] * lightDirection[2]));

        lightDirection[0] *= length_inv;
        lightDirection[1] *= length_inv;
        lightDirection[2] *= length_inv;

        // The cross product direction × up. Example: direction (1, 0, 0), up (0, 1, 0) and
        // sideScale 2 give (0, 0, 1), which scales to (0, 0, 2). Only entries 0-2 of destMatrix
        // are written.
        destMatrix[0] = lightDirection[1] * up_z - lightDirection[2] * up_y;
        destMatrix[1] = lightDirection[2] * up_x - lightDirection[0] * up_z;
        destMatrix[2] = lightDirection[0] * up_y - lightDirection[1] * up_x;

        destMatrix[0] *= sideScale;
        destMatrix[1] *= 0;
        destMatrix[2] *= sideScale;

    }

    // Loads the character mesh for the given slot, applies its skin and places it
    // at its start offset. Errors are reported through the game state.
    public final void initCharacter(int index) {

        try {

            // index % 5 picks one of five models, so slots 0-4 and 5-9 share models, while skins
            // use the full index.
            World world = loadWorld(GameData.monsterNames[index % 5]);
            characters[index] = (SkinnedMesh) (world.find(GameData.spriteSizes[index % 5]).duplicate());
            characters[index].setRenderingEnable(true);

            characterTransforms[index] = new Transform();
            characters[index].getTransform(characterTransforms[index]);

            applyTexture(characters[index], GameData.monsterSkins[index], 0);

            // The matrix is read after skinning. Then x and z come from startOffsets, and y keeps
            // the model's value.
            characterTransforms[index].get(characterMatrices[index]);

            characterMatrices[index][3] = startOffsets[index][0];
            characterMatrices[index][11] = startOffsets[index][1];

            characterTransforms[index].set(characterMatrices[index]);

            characters[index].setTransform(characterTransforms[index]);

            // A colour is set on slot 0's background, but colour clearing is off, so only depth is
            // cleared.
            if (index == 0) {
                background = new Background();
                background.setColor(0x0FF00000);
                background.setColorClearEnable(false);
                background.setDepthClearEnable(true);
            }

            // Slots 1 and 6 also give submesh 1 a skin, taken from the last two entries of
            // monsterSkins.
            if (index == 1) {
                applyTexture(characters[index], GameData.monsterSkins[GameData.monsterSkins.length - 2], 1);
            } else if (index == 6) {
                applyTexture(characters[index], GameData.monsterSkins[GameData.monsterSkins.length - 1], 1);
            }

        } catch (Exception e) {
            game.loadSuccess = false;
            game.errorMessage = e.toString();
            game.errorSource = "initChoose = 1";
        }

    }

    // Fixed-point animation time: frame scaled by the per-index factor, shifted by 10 bits.
    public static void animateMesh(int frame, Mesh mesh, int index) {
        // Fixed-point scaling. Example: frame 100 with a factor of 512 gives 51200 >> 10 = 50.
        mesh.animate(((frame * Player2.frameScale[index]) >> 10));
    }

    /**
     * Leaves game and every array null. initCharacter and resetTransforms need the GameState
     * constructor.
     */
    public Scene3D(){

    }

    private void initSprites() {

        // Sprites are created only once; later calls keep the existing ones.
        if (this.sprites == null) {
            Image2D[] imagesArray = new Image2D[3];
            Image[] images = new Image[3];

            sprites = new Sprite3D[3];
            spriteTransforms = new Transform[3];

            spriteMatrices = new float[3][16];

            Appearance[] appearances = new Appearance[3];

            CompositingMode[] alphas = new CompositingMode[3];

            for (int i = 0; i < images.length; i++) {
                // Uses the first three entries of variantKeys. A missing image makes the Image2D
                // constructor throw, and initScene catches it.
                images[i] = loadImage(GameData.variantKeys[i]);

                // Sprite images are RGBA, so they keep alpha for the ALPHA blending set below.
                imagesArray[i] = new Image2D(Image2D.RGBA, images[i]);
                appearances[i] = new Appearance();

                alphas[i] = new CompositingMode();

                // ALPHA blending with no depth test draws the sprites over everything else, in
                // draw order.
                alphas[i].setBlending(CompositingMode.ALPHA);
                alphas[i].setAlphaWriteEnable(false);
                alphas[i].setColorWriteEnable(true);
                alphas[i].setDepthTestEnable(false);
                alphas[i].setDepthWriteEnable(false);

                appearances[i].setCompositingMode(alphas[i]);

                // true makes a scaled sprite, whose size follows its transform.
                sprites[i] = new Sprite3D(true, imagesArray[i], appearances[i]);
                spriteTransforms[i] = new Transform();
                sprites[i].getTransform(spriteTransforms[i]);

                spriteTransforms[i].get(spriteMatrices[i]);

                // Park the sprite far out of view
                spriteMatrices[i][3] = 10000;
                spriteMatrices[i][7] = 10000;
                spriteMatrices[i][11] = 10000;

                // Only spriteTransforms changes here; the sprites keep their own transforms until
                // setTransform is called.
                spriteTransforms[i].set(spriteMatrices[i]);

            }

        }

    }

    public final Image[] loadImages(String s[]) {
        // An image that fails to load leaves null at its index.
        Image images[] = new Image[s.length];

        for (int i = 0; i < s.length; i++) {
            images[i] = loadImage(s[i]);
        }

        return images;
    }

    public final void resetTransforms() {

        // Only slots 0-4 are reset. Each new Transform starts as identity, so the model's loaded
        // rotation and scale are dropped and only x and z are set.
        for (int i = 0; i < 5; i++) {

            if (game.gameMode == 3) {
                characterTransforms[i] = new Transform();
                characterTransforms[i].get(characterMatrices[i]);

                characterMatrices[i][3] = startOffsets[i][0];
                characterMatrices[i][11] = startOffsets[i][1];

                characterTransforms[i].set(characterMatrices[i]);

                characters[i].setTransform(characterTransforms[i]);
            } else {
                characterTransforms[i] = new Transform();
                characterTransforms[i].get(characterMatrices[i]);

                characterMatrices[i][3] = alternateOffsets[i][0];
                characterMatrices[i][11] = alternateOffsets[i][1];

                characterTransforms[i].set(characterMatrices[i]);

                characters[i].setTransform(characterTransforms[i]);
            }

        }

    }

}
