/*
 * Wraps the image endpoints of an OpenStack compute API and also serves as the value record for
 * one image. The full constructor takes a shared header map and a base URL and adds /images to the
 * URL. Each request method copies that URL, appends a path, makes one HTTP call through a freshly
 * created HttpRequest, and then either parses the JSON into new Image records or returns null for
 * success and a message string for failure. Parsed records are built with the no-argument
 * constructor and carry only data fields. Each getter that takes an image ID repeats a full detail
 * fetch.
 */
package com.mimenix.openstack.nova;

import com.dorleLor.LoggerTool;
import com.mimenix.openstack.HttpClient.HttpRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.sf.json.JSONArray;
import net.sf.json.JSONException;
import net.sf.json.JSONObject;

public class Image{
    private String imageName;//名称
    private String imagePath;//路径
    private Long imageSize;//大小
    private String imageDesc;//描述
    private String imageState;//状态
    private String imageId;//ID
    private String imageUpdated;
    /**
     * Holds the raw JSON text of the image's metadata object, as read by parseImage.
     */
    private String imageMeta;
    /**
     * Taken from the metadata key image_type; stays null when that key is absent.
     */
    private String imageType;
    private HttpRequest httpRequest;
    /**
     * Stored by reference from the constructor or setHeader, so changes the caller makes to that
     * map reach later requests here.
     */
    private Map<String,String> header = new HashMap<String,String>();
    /**
     * Ends with /images after the full constructor. It is null after the no-argument constructor,
     * so request methods throw NullPointerException when copying it until setUrl is called.
     */
    private StringBuilder url;

    public Image() {
    }

    public Image(HttpRequest httpRequest,Map<String,String> header, StringBuilder url) {
        super();
        // Copying first leaves the caller's builder unchanged, so one base URL can feed several
        // endpoint wrappers.
        StringBuilder urlTemp = new StringBuilder(url);
        this.header = header;
        this.url = urlTemp.append("/images");
        this.httpRequest = httpRequest;
    }

    //获取镜像列表
    public List<Image> getImageList() throws Exception{
        // Every request method replaces the stored HttpRequest with a new one before use, so the
        // instance passed to the constructor is not the one that sends requests.
        httpRequest = new HttpRequest();
        StringBuilder urlTemp = new StringBuilder(url);
        urlTemp.append("/detail");
        // GET <base>/images/detail returns the full record for every image, which parseImageList
        // reads field by field.
        String response = httpRequest.httpGet(urlTemp.toString(), header);
        List<Image> imageList = new ArrayList<>();
        try {
            imageList = parseImageList(response);
        } catch (JSONException e) {
            // Logs the raw reply before rethrowing, for example when the reply has no images
            // array.
            LoggerTool.m_logger.error(response);
            throw e;
        }
        return imageList;
    }

    //给镜像添加元数据
    public String imageMeta(String imageId,String meta) throws Exception{
        httpRequest = new HttpRequest();
        String ret = null;
        StringBuilder urlTemp = new StringBuilder(url);
        urlTemp.append("/");
        urlTemp.append(imageId);
        urlTemp.append("/metadata");
        StringBuilder send = new StringBuilder();
        // The body becomes {"metadata": {"image_complete":"<meta>"}}, so only that one key is set;
        // meta passes through SecGroup.escapeJson before it is placed between the quotes.
        send.append("{\"metadata\": {\"image_complete\":\"");
        send.append(SecGroup.escapeJson(meta));
        send.append("\"}}");
        String response = httpRequest.httpPost(urlTemp.toString(), send.toString(), header);
        // Returns null on success. A null or empty reply, or one without a metadata key, yields
        // the failure text and logs the ID followed by the reply.
        if(response==null||"".equals(response)||!JSONObject.fromObject(response).containsKey("metadata")){
            ret = "The image fails to set meta!";
            LoggerTool.m_logger.error(imageId+response);
        }
        return ret;
    }

    //给镜像添加元数据
    public String imageMeta(String imageId,Map<String,String> meta) throws Exception{
        httpRequest = new HttpRequest();
        String ret = null;
        StringBuilder urlTemp = new StringBuilder(url);
        urlTemp.append("/");
        urlTemp.append(imageId);
        urlTemp.append("/metadata");
        StringBuilder send = new StringBuilder();
        send.append("{\"metadata\": {");
        // Writes each entry as "key":"value" followed by a comma, in the map's key iteration
        // order; a null map throws NullPointerException here.
        for (Iterator<String> metaIt = meta.keySet().iterator(); metaIt.hasNext();) {
            String metaKey = metaIt.next();
            send.append("\"");
            send.append(SecGroup.escapeJson(metaKey));
            send.append("\":\"");
            send.append(SecGroup.escapeJson(meta.get(metaKey)));
            send.append("\",");
        }
        // Drops only the trailing comma. For {a=1, b=2} the body ends as {"metadata":
        // {"a":"1","b":"2"}}, while an empty map writes no comma and sends {"metadata": {}}.
        if(send.toString().endsWith(",")){
            send.delete(send.lastIndexOf(","), send.length());
        }
        send.append("}}");
        String response = httpRequest.httpPost(urlTemp.toString(), send.toString(), header);
        if(response==null||"".equals(response)||!JSONObject.fromObject(response).containsKey("metadata")){
            ret = "The image fails to set meta!";
            LoggerTool.m_logger.error(imageId+response);
        }
        return ret;
    }

    //删除镜像元数据
    public String deleteMeta(String imageId,String key)  throws Exception{
        httpRequest = new HttpRequest();
        String ret = null;
        StringBuilder urlTemp = new StringBuilder(url);
        urlTemp.append("/");
        urlTemp.append(imageId);
        urlTemp.append("/metadata/");
        urlTemp.append(key);
        String response = httpRequest.httpDelete(urlTemp.toString(), header);
        // Success is judged only by a null or empty reply body; any returned text counts as
        // failure and is logged with the ID.
        if(response==null||"".equals(response)){
        }else{
            ret = "The image metadata fails to delete!";
            LoggerTool.m_logger.error(imageId+response);
        }
        return ret;
    }

    //根据镜像ID查看镜像详情
    public Image getImageByImageId(String imageId) throws Exception{
        httpRequest = new HttpRequest();
        StringBuilder urlTemp = new StringBuilder(url);
        urlTemp.append("/");
        urlTemp.append(imageId);
        String response = httpRequest.httpGet(urlTemp.toString(), header);
        // A reply without an image object yields null and a log entry rather than an exception.
        JSONObject jsonObject = JSONObject.fromObject(response);
        JSONObject imageObject = (JSONObject) jsonObject.get("image");
        Image image = null;
        if(imageObject != null){
            image = parseImage(imageObject);
        }else{
            LoggerTool.m_logger.error(imageId+response);
        }
        return image;
    }

    //根据镜像ID删除镜像
    public String deleteImage(String imageId){
        httpRequest = new HttpRequest();
        String ret = null;
        StringBuilder urlTemp = new StringBuilder(url);
        urlTemp.append("/");
        urlTemp.append(imageId);
        // Unlike the other request methods this one declares no checked exception; success again
        // means a null or empty body.
        String response = httpRequest.httpDelete(urlTemp.toString(), header);
        if(response==null||"".equals(response)){
        }else{
            ret = "The image fails to delete!";
            LoggerTool.m_logger.error(imageId+response);
        }
        return ret;
    }

    //将镜像信息字符串转为Image对象的List
    private List<Image> parseImageList(String response) throws Exception {
        List<Image> imageList = new ArrayList<Image>();
        JSONObject json = JSONObject.fromObject(response);
        // getJSONArray throws JSONException when images is missing, and getImageList catches that
        // to log the reply.
        JSONArray imagesObject =json.getJSONArray("images");
        for (int i = 0; i < imagesObject.size(); i++) {
            JSONObject imageObject = imagesObject.getJSONObject(i);
            Image image = parseImage(imageObject);
            imageList.add(image);
        }
        return imageList;
    }

    //将镜像信息字符串转为Image对象
    private Image parseImage(JSONObject imageObject) throws Exception {
        Image image = new Image();
        image.setImageId(imageObject.getString("id"));
        image.setImageName(imageObject.getString("name"));
        image.setImageState(imageObject.getString("status"));
        // Size comes from the extended attribute OS-EXT-IMG-SIZE:size, and getLong throws if it is
        // missing.
        image.setImageSize(imageObject.getLong("OS-EXT-IMG-SIZE:size"));
        image.setImageUpdated(imageObject.getString("updated"));
        // Keeps the metadata object as JSON text; parseMetadata then reads the same object again
        // to extract image_type.
        image.setImageMeta(imageObject.getString("metadata"));
        parseMetadata(image,imageObject);
        return image;
    }

    private void parseMetadata(Image image,JSONObject imageObject){
        JSONObject metaObject = imageObject.getJSONObject("metadata");
        if(metaObject.containsKey("image_type")){
            image.setImageType(metaObject.getString("image_type"));
        }
    }

    public String getImageName() {
        return imageName;
    }

    /**
     * Each getter that takes an ID performs its own GET of the image, so reading two fields costs
     * two requests. Null comes back when the reply has no image object.
     */
    public String getImageName(String imageId) throws Exception{
        Image image = this.getImageByImageId(imageId);
        return image == null ? null : image.imageName;
    }

    public void setImageName(String imageName) {
        this.imageName = imageName;
    }

    public String getImagePath() {
        return imagePath;
    }

    public String getImagePath(String imageId) throws Exception{
        Image image = this.getImageByImageId(imageId);
        return image == null ? null : image.imagePath;
    }

    public void setImagePath(String imagePath) {
        this.imagePath = imagePath;
    }

    public Long getImageSize() {
        return imageSize;
    }

    public Long getImageSize(String imageId) throws Exception{
        Image image = this.getImageByImageId(imageId);
        return image == null ? null : image.imageSize;
    }

    public void setImageSize(Long imageSize) {
        this.imageSize = imageSize;
    }

    public String getImageDesc() {
        return imageDesc;
    }

    public String getImageDesc(String imageId) throws Exception{
        Image image = this.getImageByImageId(imageId);
        return image == null ? null : image.imageDesc;
    }

    public void setImageDesc(String imageDesc) {
        this.imageDesc = imageDesc;
    }

    public String getImageState() {
        return imageState;
    }

    public String getImageState(String imageId) throws Exception{
        Image image = this.getImageByImageId(imageId);
        return image == null ? null : image.imageState;
    }

    public void setImageState(String imageState) {
        this.imageState = imageState;
    }

    public String getImageId() {
        return imageId;
    }

    public void setImageId(String imageId) {
        this.imageId = imageId;
    }

    public HttpRequest getHttpRequest() {
        return httpRequest;
    }

    public void setHttpRequest(HttpRequest httpRequest) {
        this.httpRequest = httpRequest;
    }

    public Map<String, String> getHeader() {
        return header;
    }

    public void setHeader(Map<String, String> header) {
        this.header = header;
    }

    /**
     * Returns the live builder. Request methods copy it before appending, so edits to it change
     * every later request.
     */
    public StringBuilder getUrl() {
        return url;
    }

    /**
     * The builder is used as given, so it must already end with /images; only the full constructor
     * adds that suffix.
     */
    public void setUrl(StringBuilder url) {
        this.url = url;
    }

    public String getImageUpdated() {
        return imageUpdated;
    }

    public String getImageUpdated(String imageId) throws Exception{
        Image image = this.getImageByImageId(imageId);
        return image == null ? null : image.imageUpdated;
    }

    public void setImageUpdated(String imageUpdated) {
        this.imageUpdated = imageUpdated;
    }

    public String getImageMeta() {
        return imageMeta;
    }

    public String getImageMeta(String imageId) throws Exception{
        Image image = this.getImageByImageId(imageId);
        return image == null ? null : image.imageMeta;
    }

    public void setImageMeta(String imageMeta) {
        this.imageMeta = imageMeta;
    }

    public String getImageType() {
        return imageType;
    }

    public void setImageType(String imageType) {
        this.imageType = imageType;
    }

    /**
     * imageType stays null when the image's metadata lacks image_type, so null here does not by
     * itself mean the image is missing.
     */
    public String getImageType(String imageId) throws Exception{
        Image image = this.getImageByImageId(imageId);
        return image == null ? null : image.imageType;
    }

}
