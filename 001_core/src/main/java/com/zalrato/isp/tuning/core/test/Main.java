/*
 * Runs a console loop that reads one command per line from standard input, splits it on whitespace
 * and dispatches on the first token. Commands connect to a server, import a settings file, send
 * raw images or video frames, capture snapshots to disk, read or write parameters listed in a JSON
 * file, and start or stop streaming. Requests are built either by hand as hutool JSON objects or
 * from ParamBean and ModuleBean through ModuleDataCenter. Every request goes through the
 * ClientHolder singleton, and -s stores the server configuration in that same instance for later
 * commands to use.
 */
package com.zalrato.isp.tuning.core.test;

import cn.hutool.core.io.FileUtil;
import cn.hutool.core.io.file.FileWriter;
import cn.hutool.json.JSONArray;
import cn.hutool.json.JSONObject;
import cn.hutool.json.JSONUtil;

import com.zalrato.isp.tuning.core.bean.ModuleBean;
import com.zalrato.isp.tuning.core.bean.ParamBean;
import com.zalrato.isp.tuning.core.bean.ParamGroupBean;
import com.zalrato.isp.tuning.core.bean.ServerConfigBean;
import com.zalrato.isp.tuning.core.model.ModuleDataCenter;
import com.zalrato.isp.tuning.core.transfer.ClientHolder;
import com.zalrato.isp.tuning.core.util.AbsConsoleLog;
import com.zalrato.isp.tuning.core.util.ConsoleLogger;
import com.zalrato.isp.tuning.core.util.ImageFormatConverter;

import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Scanner;

import javax.imageio.ImageIO;

import net.coobird.thumbnailator.Thumbnails;

/**
 * The Simple Command Line Version To Demonstrate
 */
class Main {

    /**
     * Data URI prefixes for the imported settings file. -imp uses the XML prefix when the path
     * contains ".xml" and the JSON prefix otherwise.
     */
    private static final String BASE64_PREFIX_XML = "data:text/xml;base64,";
    private static final String BASE64_PREFIX_JSON = "data:text/json;base64,";

    /**
     * Scanner.nextLine throws NoSuchElementException at end of input and IllegalStateException
     * once the scanner is closed. Both are caught below, so closing standard input ends the
     * program quietly, as "q" does.
     */
    public static void main(String[] args) {
        // The core logs requests, replies and saved files through ConsoleLogger: print them here.
        ConsoleLogger.initConsoleLogger(new AbsConsoleLog() {
            public void print(String msg) { System.out.println(msg); }
            // Warnings and errors go to standard output like ordinary messages, with no prefix to
            // tell them apart.
            public void printWarningMsg(String msg) { System.out.println(msg); }
            public void printErrorMsg(String msg) { System.out.println(msg); }
        });
        Scanner scan = new Scanner(System.in);
        try {
			while (true) {
			    String inputString;
            	// Blocks until a full line arrives, so each command must be on a single line.
            	inputString = scan.nextLine();
                // Only the exact line "q" quits. " q" or "Q" is passed on and reported as an
                // unsupported command.
                if (inputString.equals("q"))
                    break;

                // A blank line yields [""] and a line with leading spaces yields an empty first
                // token. Both reach the default case.
                String[] inputArray = inputString.split("\\s+");
                handleInputList(inputArray);
            }
        } catch (IllegalStateException | NoSuchElementException e) {
            // Input is closed, exit
        }
    }

    /**
     * 拍照函数的默认参数
     */
    private static List<ParamBean> requestParams(int num) {
        // Builds the request list with one "snapshotNumber" parameter in category OPT, whose
        // value is the requested count.
        List<ParamBean> params = new ArrayList<>();
        ParamBean snapNumParamBean = new ParamBean("snapshotNumber", "range");
        // The count here is the same sum that -c passes to captureRequest, so the parameter and
        // the call ask for the same number of snapshots.
        snapNumParamBean.getValue().setCurrentValue(num);
        snapNumParamBean.setCategory("OPT");
        params.add(snapNumParamBean);
        return params;
    }

    /**
     * generate response params
     */
    private static List<ParamBean> responseParams() {
        // The "images" parameter is created without a value. It only names the file parameter the
        // capture reply is expected to fill.
        List<ParamBean> params = new ArrayList<>();
        // Type "file" with no current value. It is passed to captureRequest as the response
        // parameter list.
        ParamBean imageParamBean = new ParamBean("images", "file");
        imageParamBean.setCategory("OPT");
        params.add(imageParamBean);
        return params;
    }

    /**
     * Construct the request string of the image input function
     */
    private static String makeQueryString(String widthString, String heightString, boolean isVideo, int bayperPattern,
        int bit, List<String> imagePath) {
        // This one variable is reassigned for every file or stream opened below.
        FileInputStream input = null;
        // Each encoded image or frame is sent as a string with this prefix, inside the images
        // array.
        String BASE64_PREFIX = "data:image/raw;base64,";
        // bayperPattern indexes this array directly and the name, not the index, is sent. For
        // example, 0 gives "RGGB" and 3 gives "BGGR". Indexes outside 0..22 throw
        // ArrayIndexOutOfBoundsException.
        String[] bayerPatternArray = new String[] {"RGGB", "GRBG", "GBRG", "BGGR", "BGGIR", "GRIRG",
            "RGGIR", "GBIRG", "GIRRG", "IRGGB", "GIRBG", "IRGGR", "RGIRB", "GRBIR", "IRBRG", "BIRGR",
            "BGIRR", "GBRIR", "IRRBG", "RIRGB", "RCCC", "RCCB", "RYYCY"};
        // bit indexes this array (0 is "RAW8", 10 is "RAW16", valid range 0..10) and also sets the
        // video frame size below.
        String[] bitArray = new String[] {"RAW8", "RAW10", "RAW10 Align Double Word", "RAW10 Align 16bit",
            "RAW12", "RAW12 Align Double Word", "RAW12 Align 16bit", "RAW14", "RAW14 Align Double Word",
            "RAW14 Align 16bit", "RAW16"};
        // Holds one Base64 string per image or frame, in the order they are read. That order is
        // kept in the JSON images array.
        List<StringBuffer> encodes = new ArrayList<>();
        // In video mode only the first path is read, as one file of back-to-back frames. Any
        // further paths are ignored.
        if (isVideo) {
            // Non-numeric width or height throws NumberFormatException, which this method does not
            // catch.
            int frameWidth = Integer.valueOf(widthString);
            int frameHeight = Integer.valueOf(heightString);
            // Initialization
            File file = new File(imagePath.get(0));
            // rawPics under the working directory is emptied, removed and recreated on every video
            // request. Frames dumped by an earlier run therefore do not stay next to the new ones.
            String rawPicPath = System.getProperty("user.dir") + "/" + "rawPics" + "/";
            File rawPicDir = new File(rawPicPath);
            if (rawPicDir.exists()) {
                for (File f : rawPicDir.listFiles()) {
                    f.delete();
                }
            }
            // File.delete removes a directory only when it is empty, which the loop above arranges
            // for a directory of plain files.
            rawPicDir.delete();
            rawPicDir.mkdir();
            // Fetch frame
            int frameSize = 0;
            // A frame is one byte per pixel for bit 0 and two bytes per pixel otherwise. For
            // example, 1920x1080 gives 2,073,600 bytes for RAW8 and 4,147,200 bytes for any other
            // bit setting.
            if (bit == 0) {
                frameSize = frameWidth * frameHeight;
            }
            else {
                frameSize = frameWidth * frameHeight * 2;
            }
            try {
                // With begin 0, count 2 and step 1, the loop reads the first two frames and writes
                // rawPics/0.raw and rawPics/1.raw.
                int beginFrame = 0;
                int numFrame = 2;
                int frameStep = 1;
                input = new FileInputStream(file);
                // The long casts keep beginFrame times frameSize from being computed in int
                // arithmetic. With beginFrame 0 the offset is 0.
                long offset = ((long) beginFrame) * ((long) frameSize);
                input.skip(offset); // skip
                int count = beginFrame;
                byte[] buf = new byte[frameSize];
                FileOutputStream fout;
                // Each read fills buf for one frame. The same bytes are dumped to a numbered .raw
                // file and Base64-encoded for the request.
                while (input.read(buf) != -1) {
                    fout = new FileOutputStream(new File(rawPicDir, String.valueOf(count++) + ".raw"));
                    fout.write(buf);
                    StringBuffer encode = new StringBuffer();
                    encode.append(Base64.getEncoder().encodeToString(buf));
                    encodes.add(encode);
                    // count starts at beginFrame and grows by one per frame, so the difference is
                    // the number of frames taken. The loop ends after numFrame frames or at end of
                    // file, whichever comes first.
                    if (count - beginFrame >= numFrame)
                        break;
                    else {
                        // Skips frameStep - 1 whole frames between reads. Step 1 skips nothing.
                        // Step 3 would take frames 0, 3, 6 and so on.
                        input.skip(((long) frameStep - 1) * ((long) frameSize));
                    }
                }
            } catch (IOException e) {
                // On any read error the method returns null, and -l then prints "Error: Null
                // Request" without sending anything.
                e.printStackTrace();
                return null;
            }
        }
        else {
            // If it's multi-images
            for (int i = 0; i < imagePath.size(); i++) {
                // Each path is read as one whole image. Entries follow the order of the paths on
                // the command line.
                File file = new File(imagePath.get(i));
                try {
                    StringBuffer encode = new StringBuffer();
                    input = new FileInputStream(file);
                    // The buffer is sized from File.length and filled by a single read call.
                    byte[] buffer = new byte[(int) file.length()];
                    input.read(buffer);
                    encode.append(Base64.getEncoder().encodeToString(buffer));
                    encodes.add(encode);
                } catch (IOException e) {
                    e.printStackTrace();
                    return null;
                }
            }
        }
        JSONArray images = new JSONArray();
        for (int i = 0; i < encodes.size(); i++) {
            images.add(BASE64_PREFIX + encodes.get(i).toString());
        }

        // All five parameters share category IPT and the shape {category, key, value: {current}}.
        String CATEGORY = "IPT";
        JSONObject imageParam = new JSONObject();
        imageParam.set("category", CATEGORY);
        imageParam.set("key", "images");
        JSONObject vImages = new JSONObject();
        vImages.set("current", images);
        imageParam.set("value", vImages);
        JSONObject bayerPatternParam = new JSONObject();
        bayerPatternParam.set("category", CATEGORY);
        bayerPatternParam.set("key", "bayerPattern");
        JSONObject vbay = new JSONObject();
        vbay.set("current", bayerPatternArray[bayperPattern]);
        bayerPatternParam.set("value", vbay);
        JSONObject bitParam = new JSONObject();
        bitParam.set("category", CATEGORY);
        bitParam.set("key", "bit");
        JSONObject vbit = new JSONObject();
        vbit.set("current", bitArray[bit]);
        bitParam.set("value", vbit);
        JSONObject widthParam = new JSONObject();
        widthParam.set("category", CATEGORY);
        widthParam.set("key", "width");
        JSONObject vwidth = new JSONObject();
        // Width and height are parsed again from the original strings and sent as JSON integers,
        // not strings.
        vwidth.set("current", new Integer(widthString));
        widthParam.set("value", vwidth);
        JSONObject heightParam = new JSONObject();
        heightParam.set("category", CATEGORY);
        heightParam.set("key", "height");
        JSONObject vheight = new JSONObject();
        vheight.set("current", new Integer(heightString));
        heightParam.set("value", vheight);

        // The order is images, bayerPattern, bit, width, height. -l sends the resulting JSON array
        // string as one request.
        JSONArray paramArray = new JSONArray();
        paramArray.add(imageParam);
        paramArray.add(bayerPatternParam);
        paramArray.add(bitParam);
        paramArray.add(widthParam);
        paramArray.add(heightParam);
        return paramArray.toString();
    }

    /**
     * Generate the request json object for the read/write request of one single ParamBean
     *
     * @param paramBean The ParamBean
     * @param isWithValue Whether the request json contains the value field
     */
    private static JSONObject generateSingleParamRequestJsonObject(ParamBean paramBean,
            Boolean isWithValue) {
        // With isWithValue false the object holds only category and key, which -r sends as a read.
        // With true it adds value.current, which -w sends as a write. A null isWithValue throws
        // NullPointerException when it is unboxed below.
        JSONObject paramObject = new JSONObject();
        paramObject.set("category", paramBean.getCategory());
        paramObject.set("key", paramBean.getKey());
        if (isWithValue) {
            JSONObject valueObject = new JSONObject();
            valueObject.set("current", paramBean.getValue().getCurrentValue());
            paramObject.set("value", valueObject);
        }
        return paramObject;
    }

    /**
     * Each case reads its arguments by position. A command with too few tokens throws
     * ArrayIndexOutOfBoundsException, which is caught only where the index access sits inside a
     * try.
     */
    private static void handleInputList(String[] inputList) {
        switch (inputList[0]) {
            case "-s": {
                // The server type must exactly match a ServerConfigBean.ServerType constant name,
                // or valueOf throws IllegalArgumentException.
                String serverType = inputList[1];
                String httpHost = inputList[2];
                String httpPort = inputList[3];
                ServerConfigBean serverConfigObject = new ServerConfigBean();
                serverConfigObject.setServerType(ServerConfigBean.ServerType.valueOf(serverType));
                serverConfigObject.setHttpHost(httpHost);
                serverConfigObject.setHttpPort(httpPort);
                // For UART the two arguments are the port name and the baud rate.
                if (serverType.equals(ServerConfigBean.ServerType.UART.name())) {
                    serverConfigObject.setUartName(httpHost);
                    serverConfigObject.setBaudRate(Integer.valueOf(httpPort));
                }
                // The configuration is stored before it is tested, so it stays in place even when
                // the connection test fails.
                ClientHolder.getInstance().updateServerConfig(serverConfigObject);
                boolean ret = ClientHolder.getInstance().testConnection(serverConfigObject);
                // A failed test only prints a message. Later commands still use the stored
                // configuration.
                if (!ret) {
                    System.out.println("FAILED CONNECT");
                }
                break;
            }
            case "-imp": {
                String inputSt = inputList[1];
                // The check looks for ".xml" anywhere in the path, not only at the end. For
                // example, "a.xml.json" is sent with the XML prefix.
                boolean isXml = inputSt.contains(".xml") ? true : false;
                Path filePath = Paths.get(inputSt);
                File inFile = new File(filePath.toString());
                ClientHolder clientObject = ClientHolder.getInstance();

                FileInputStream input = null;
                byte[] buffer;
                try {
                    input = new FileInputStream(inFile);
                    // The whole settings file is loaded by one read into a buffer sized from its
                    // length, then Base64-encoded.
                    buffer = new byte[(int) inFile.length()];
                    input.read(buffer);
                    StringBuffer encode = new StringBuffer();
                    encode.append(Base64.getEncoder().encodeToString(buffer));
                    ArrayList<ParamBean> params = new ArrayList<>();
                    ParamBean settingParamBean = new ParamBean("Setting", "file");
                    if (isXml) {
                        settingParamBean.getValue().setCurrentValue(BASE64_PREFIX_XML + encode.toString());
                    }
                    else {
                        settingParamBean.getValue().setCurrentValue(BASE64_PREFIX_JSON + encode.toString());
                    }
                    params.add(settingParamBean);

                    JSONArray jsonArray = new JSONArray();
                    jsonArray.add(params.get(0).getValue().getValue());
                    JSONObject settingParam = new JSONObject();
                    // Builds {category: ST, key: Setting, type: file, value: {current: [...]}},
                    // where current is a one-element array taken from the bean's value.
                    settingParam.set("category", "ST");
                    settingParam.set("key", "Setting");
                    settingParam.set("type", "file");
                    JSONObject vParams = new JSONObject();
                    vParams.set("current", jsonArray);
                    settingParam.set("value", vParams);
                    // -imp passes 10000 as the second argument, -l passes 150000 and -start/-stop
                    // pass 300000. -w and -r use the one-argument form.
                    clientObject.sendSyncRequest(settingParam.toString(), 10000);
                    // This break leaves the switch directly. The break after the catch is reached
                    // only after an exception.
                    break;
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            }
            case "-l": {
                String width = inputList[1];
                String height = inputList[2];
                // Only "t" or "true", in lower case, select video mode. Any other token means
                // still images.
                boolean isVideo = (inputList[3].equals("t") || inputList[3].equals("true"));
                int bayperPattern = Integer.valueOf(inputList[4]);
                int bit = Integer.valueOf(inputList[5]);
                List<String> imaPath = new ArrayList<>();
                // Every token from the seventh on is an image path. For example, "-l 1920 1080 f 3
                // 0 a.raw b.raw" sends two images with pattern BGGR and bit RAW8. In video mode
                // with no path, get(0) throws IndexOutOfBoundsException.
                for (int i = 6; i < inputList.length; i++) {
                    imaPath.add(inputList[i]);
                }
                String queryString = makeQueryString(width, height, isVideo, bayperPattern, bit, imaPath);
                if (queryString == null) {
                    System.out.println("Error: Null Request");
                    return;
                }
                ClientHolder.getInstance().sendSyncRequest(queryString, 150000);
                break;
            }
            case "-c": {
                // Any image type containing "YUV", such as "YUV444", selects the YUV settings.
                // Everything else falls back to the raw defaults.
                String inputType = inputList[1];
                // YUV is saved as a 1920x1080 YUV444 planar .yuv file, anything else as 8-bit raw
                // of the device's Raw output path.
                String imaType = "Raw 8bit";
                String pathType = "Raw";
                if (inputType.contains("YUV")) {
                    imaType = "YUV444 Planer";
                    pathType = "";
                }

                String imaPath = inputList[2];
                // The snapshot count goes both to captureRequest and into the snapshotNumber
                // parameter.
                int sum = Integer.valueOf(inputList[3]);
                try {
                    ModuleDataCenter moduleDataCenter = ModuleDataCenter.getInstance(false);
                    // Only the image type and path come from the command. Bayer pattern,
                    // resolution, mode and bit depth are fixed at BGGR, 1920x1080, "linear" and 8.
                    List<String> imgs = moduleDataCenter.captureRequest(false, imaPath, imaType, pathType, "BGGR", 1920, 1080, "linear", 8, sum, requestParams(sum), responseParams());
                    // Save Thumbnails
                    if(imgs!=null){
                        for (int i = 0; i < imgs.size(); i++) {
                            // Index i is the snapshot number. A missing image is reported and the
                            // remaining ones are still processed.
                            if (imgs.get(i) == null) {
                                System.out.println("SnapShot " + String.valueOf(i) + ": No Image Data");
                                continue;
                            }
                            // The file extension picks the conversion. .pgm and .ppm become JPEG
                            // files, .yuv is only read back, and any other extension is ignored.
                            if (imgs.get(i).endsWith(".pgm")) {
                                BufferedImage bimg = null;
                                try {
                                    bimg = ImageIO.read(new File(imgs.get(i)));
                                } catch (IOException e1) {
                                    e1.printStackTrace();
                                }
                                // A path containing "RAW08" is handed to Thumbnails as is.
                                // Otherwise ImageFormatConverter turns the file into bytes that
                                // Thumbnails reads from memory. If ImageIO.read failed, bimg is
                                // null and getWidth throws, which the outer catch prints.
                                if (imgs.get(i).indexOf("RAW08") >= 0) {
                                    // RAW 8bit
                                    try {
                                        // The size is the source size, so the image is converted
                                        // without scaling. The output goes to the capture
                                        // directory, joined with a backslash, as temp followed by
                                        // the snapshot index. For example, C:\out and i = 0 give
                                        // C:\out\temp0.
                                        Thumbnails.of(imgs.get(i)).size(bimg.getWidth(), bimg.getHeight()).outputFormat("jpg")
                                        .toFile(imaPath + "\\" + "temp" + i);
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }
                                }
                                else {
                                    byte[] input = ImageFormatConverter.convertToByte(imgs.get(i), bimg.getWidth(), bimg.getHeight());
                                    try {
                                        Thumbnails.of(new ByteArrayInputStream(input)).size(bimg.getWidth(), bimg.getHeight()).outputFormat("jpg")
                                        .toFile(imaPath + "\\" + "temp" + i);
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                            else if (imgs.get(i).endsWith(".ppm")) {
                                BufferedImage bimg;
                                try {
                                    bimg = ImageIO.read(new File(imgs.get(i)));
                                    // The .ppm file is decoded once by ImageIO to learn its size
                                    // and again by Thumbnails for the JPEG.
                                    Thumbnails.of(new File(imgs.get(i))).size(bimg.getWidth(), bimg.getHeight()).outputFormat("jpg")
                                    .toFile(imaPath + "\\" + "temp" + i);
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                            else if (imgs.get(i).endsWith(".yuv")) {
                                // No JPEG is produced for .yuv. The file is only read back into
                                // out in 1024-byte blocks.
                                File temp = new File(imgs.get(i));
                                ByteArrayOutputStream out = new ByteArrayOutputStream((int) temp.length());
                                BufferedInputStream bis = null;
                                try {
                                    bis = new BufferedInputStream(new FileInputStream(temp));
                                } catch (FileNotFoundException e) {
                                    e.printStackTrace();
                                }
                                byte[] bs = new byte[1024];
                                try {
                                    // The read loop ends when read returns -1 at end of file.
                                    while (bis.read(bs) > 0) {
                                        out.write(bs);
                                    }
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                    else {
                        return;
                    }
                }
                catch (Exception e) {
                    // Any exception from the capture or conversion is printed, and control then
                    // continues into the help case.
                    e.printStackTrace();
                }
                // No break: the help information is printed after a capture
            }
            case "-h":
            case "-help": {
                System.out.println("#####Help Information:#####");
                System.out.println("    -s ServerType HttpHost HttpPort  //Connect to Server (UART: -s UART PortName BaudRate)");
                System.out.println("    -imp FilePath //Import json / xml");
                System.out.println("    -w FilePath //Write parameters in the given json / xml file with specified values");
                System.out.println("    -r FilePath //Read parameters in the given json / xml file and update their values");
                System.out.println("    -l Width Height isVideo? BayerPattern Bit ImagePath... //Image Input Function");
                System.out.println("    -c ImageType Path Num //Capture and save specified number of images to the given path");
                System.out.println("    -start(-stop) Frame PreViewWidth PreviewHeight PreviewMode ClientType // Start / stop the stream");
                break;
            }
            case "-w": {
                try {
                    // -w: the file content is parsed with JSONUtil.toList as an array of ParamBean
                    // objects.
                    String inputString = inputList[1];
                    Path filePath = Paths.get(inputString);
                    File file = new File(filePath.toString());
                    // 1. Read JSON or XML into List<ParamBean>
                    String content = FileUtil.readString(file, Charset.forName("UTF-8"));
                    List<ParamBean> paramBeans = JSONUtil.toList(content, ParamBean.class);
                    // 2. Write params
                    for (ParamBean paramBean: paramBeans) {
                        // Sends one write per bean, in file order. The catch sits outside the
                        // loop, so the first failing request stops the remaining writes.
                        ClientHolder.getInstance().sendSyncRequest(generateSingleParamRequestJsonObject(paramBean, true).toString());
                    }
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            }
            case "-r": {
                try {
                    String inputString = inputList[1];
                    Path filePath = Paths.get(inputString);
                    File file = new File(filePath.toString());
                    // 1. Read JSON or XML into List<ParamBean>
                    String content = FileUtil.readString(file, Charset.forName("UTF-8"));
                    List<ParamBean> paramBeans = JSONUtil.toList(content, ParamBean.class);
                    // 2. Read the current values of the params
                    for (ParamBean paramBean: paramBeans) {
                        // Each read sends only category and key. The reply must be a JSON object,
                        // otherwise the cast throws, the loop stops and the file is left
                        // unchanged.
                        String response = ClientHolder.getInstance().sendSyncRequest(generateSingleParamRequestJsonObject(paramBean, false).toString());
                        JSONObject paramObj = (JSONObject) JSONUtil.parse(response);
                        JSONObject valueObj = paramObj.getJSONObject("value");
                        // A reply without a "value" object stores the string "Error" as the
                        // current value, so failed reads remain visible in the rewritten file.
                        if (valueObj != null) {
                            Object curValue = valueObj.get("current");
                            paramBean.getValue().setCurrentValue(curValue);
                        } else {
                            paramBean.getValue().setCurrentValue("Error");
                        }
                    }
                    // 3. Write the paramBeans back into the file
                    String newContent = JSONUtil.toJsonStr(JSONUtil.parse(paramBeans), 2);
                    // hutool FileWriter.write(String) replaces the file contents rather than
                    // appending, so the file ends up holding only newContent.
                    FileWriter fw = new FileWriter(inputString);
                    fw.write("");
                    fw.write(newContent);
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            }
            case "-start":
            case "-stop": {
                // Arguments are framerate, width, height, mode and client type. The three numbers
                // throw NumberFormatException if they are not integers.
                int framerate = Integer.valueOf(inputList[1]);
                int width = Integer.valueOf(inputList[2]);
                int height = Integer.valueOf(inputList[3]);
                String mode = inputList[4];
                String clientType = inputList[5];
                List<ParamBean> params = new ArrayList<>();
                ParamBean framerateParam = new ParamBean("framerate", "range");
                framerateParam.getValue().setCurrentValue(framerate);
                framerateParam.setCategory("SS");
                ParamBean heightParam = new ParamBean("height", "range");
                heightParam.getValue().setCurrentValue(height);
                heightParam.setCategory("SS");
                ParamBean streamParam = new ParamBean("isStream", "toogle");
                // The only difference between -start and -stop: isStream is true for -start and
                // false for -stop.
                streamParam.getValue().setCurrentValue(inputList[0].equals("-start"));
                streamParam.setCategory("SS");
                ParamBean widthParam = new ParamBean("width", "range");
                widthParam.getValue().setCurrentValue(width);
                widthParam.setCategory("SS");
                ParamBean modeParam = new ParamBean("mode", "range");
                // "linear" in any letter case maps to 0. Any other mode string maps to 1.
                modeParam.getValue().setCurrentValue(mode.toLowerCase().equals("linear") ? 0 : 1);
                modeParam.setCategory("SS");
                // Parameters go into group "Sensor" of module "Sensor" in the order framerate,
                // height, width, mode, isStream. ModuleDataCenter then turns that module into the
                // request string.
                params.add(framerateParam);
                params.add(heightParam);
                params.add(widthParam);
                params.add(modeParam);
                params.add(streamParam);
                ParamGroupBean group = new ParamGroupBean("Sensor");
                group.setParams(params);
                List<ParamGroupBean> groups = new ArrayList<>();
                groups.add(group);
                ModuleBean moduleBean = new ModuleBean("Sensor");
                moduleBean.setParamGroups(groups);
                String queryString = ModuleDataCenter.getInstance(false).generateModuleRequestJsonString(moduleBean, true);
                try {
                    ClientHolder.getInstance().sendSyncRequest(queryString, 300000);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            }
            default:
                // Reached for any unknown first token, including the empty token from a blank
                // line.
                System.out.println("Unsupported Command");
                try {
                    // An unknown command pauses the input loop for a second before the next line
                    // is read.
                    Thread.sleep(1000);
                }
                catch (InterruptedException e) {
                    // An interrupted pause is only printed, and the loop goes on to read the next
                    // line.
                    e.printStackTrace();
                }
                break;
        }
    }

}
