/*
 * Wraps the Glance image service: the three-argument constructor turns a compute endpoint URL into
 * the image endpoint, and every request method builds on that stored URL and header map. Upload
 * posts a local file with x-image-meta-* headers. Listing fetches /images/detail and maps each
 * JSON entry to a new IsoImage. Single-image lookup sends a HEAD request and reads the metadata
 * from the response header lines. Each instance is both a client holding url, header and
 * httpRequest, and a plain value holding one image's metadata, which the parse methods fill
 * through setters.
 */
package com.mimenix.openstack.glance;

import com.dorleLor.LoggerTool;
import com.mimenix.openstack.HttpClient.HttpRequest;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sf.json.JSONArray;
import net.sf.json.JSONException;
import net.sf.json.JSONObject;

/**
 * The method of this class
 * can create iso image,
 * to get iso image list and special image with image id.
 */
public class IsoImage {
    private String imageStatus;
    private String deletedAt;
    private String imageName;
    private String deleted;
    private String containerFormat;
    private String createdAt;
    private String diskFormat;
    private String updatedAt;
    /**
     * Boxed Long, so a value the parsed response never supplied stays null rather than 0.
     */
    private Long minDisk;
    private String protect;
    private String imageId;
    private Long minRam;
    private String checkSum;
    private String owner;
    private String isPublic;
    private String virtualSize;
    private Long imageSize;
    private HttpRequest httpRequest;
    /**
     * Replaced by the caller's map in the three-argument constructor; request methods copy it
     * before adding per-request headers, so those headers never accumulate here.
     */
    private Map<String,String> header = new HashMap<String,String>();
    /**
     * Stays null after the no-argument constructor, and then new StringBuilder(url) in every
     * request method throws NullPointerException, so use the other constructor or setUrl first.
     */
    private StringBuilder url;

    /**
     * The constructor of objet
     */
    public IsoImage(){}

    /**
     * The constructor of objet
     * set the http head and the address of HTTP
     * @param httpRequest
     * @param header
     * @param url
     */
    public IsoImage(HttpRequest httpRequest,Map<String,String> header ,StringBuilder url){
        // Works on a copy so the caller's builder keeps the compute address.
        StringBuilder urlTemp = new StringBuilder(url);
        /**
         * The address of this service is different with others.
         * This method use to change the port and address
         */
        changePort(urlTemp);
        // HashMap keys are case-sensitive, so removing "user-agent" afterwards drops a lowercase
        // duplicate and leaves exactly one agent entry; the caller's map itself is changed and
        // kept, not copied.
        header.put("User-Agent", "python-glanceclient");
        header.remove("user-agent");
        this.header=header;
        // Worked example: a base ending ":8774/v1.1/abc" becomes ":9292/v1" in changePort, and
        // "/images" is then appended, giving ":9292/v1/images".
        this.url = urlTemp.append("/images");
        this.httpRequest=httpRequest;
    }

    /**
     * Change the address and port for the glance service.
     * @param urlTemp
     */
    private void changePort(StringBuilder urlTemp) {
        // Requires both "8774" and "v1.1" in the URL: indexOf returns -1 when absent and replace
        // then throws StringIndexOutOfBoundsException. The second replace runs to the end, so any
        // path after "v1.1", such as a tenant segment, is dropped.
        urlTemp.replace(urlTemp.indexOf("8774"),urlTemp.indexOf("8774")+4,"9292");
        urlTemp.replace(urlTemp.indexOf("v1.1"),urlTemp.length(),"v1");

    }

    /**
     * The method can upload image.
     * @param name
     * @param isPublic
     * @param containerFormat
     * @param diskFormat
     * @param file the path of the local image file, whose contents are uploaded
     * @return null if success,otherwise an error message if fails.
     * @throws java.io.UncheckedIOException if the file cannot be read or Glance cannot be reached
     */
    public String imageCreate(String name, String isPublic,String containerFormat,String diskFormat,String file){
        // Each call stores a new HttpRequest in the field, replacing the one passed to the
        // constructor; getImageList and getImageByImageId do the same.
        this.httpRequest = new HttpRequest();
        String ret = null;
        StringBuilder urlTemp = new StringBuilder(url);
        File send = new File(file);
        // Copied so the image-specific meta headers and Content-Type stay out of the shared header
        // map used by the other requests.
        Map<String,String> headerTemp = new HashMap<String,String>(header);
        headerTemp.put("x-image-meta-container_format", containerFormat);
        headerTemp.put("x-image-meta-is_public", isPublic);
        headerTemp.put("x-image-meta-disk_format", diskFormat);
        headerTemp.put("x-image-meta-name", name);
        headerTemp.put("Content-Type", "application/octet-stream");
        // The file is sent as the raw request body, so Content-Type is forced to octet-stream
        // above.
        String response = httpRequest.httpPost(urlTemp.toString(), send, headerTemp);
        System.out.println(url);
        System.out.println(send);
        System.out.println(response);
        JSONObject imageObject;
        try {
            // Success is judged only by the response having an "image" object; its contents are
            // not read.
            imageObject = JSONObject.fromObject(response).getJSONObject("image");
        } catch (JSONException e) {
            // Glance answers an error in plain text
            imageObject = new JSONObject(true);
        }
        // Also reached through the catch branch, since new JSONObject(true) is a JSON-lib null
        // object whose isNullObject is true; the raw response goes to the error log.
        if(imageObject.isNullObject()){
            ret =  "The image fails to create";
            LoggerTool.m_logger.error(response);
        }
        return ret;
    }


    /**
     * The method to get the imageList.
     * @return the queried imageList.
     * @throws Exception if the response cannot be parsed
     */
    public List <IsoImage> getImageList() throws Exception{
        this.httpRequest = new HttpRequest();
        StringBuilder urlTemp = new StringBuilder(url);
        // Requests the detailed listing, whose entries carry every key parseImage(JSONObject)
        // reads.
        urlTemp.append("/detail");
        String response = httpRequest.httpGet(urlTemp.toString(), header);
        List<IsoImage> imageList = new ArrayList<IsoImage>();
        try {
            imageList = parseImageList(response);
        }catch (JSONException e) {
            // Logs the raw body and rethrows, so callers see the JSONException while the log keeps
            // the server text for diagnosis.
            LoggerTool.m_logger.error(response);
            throw e;
        }
        return imageList;
    }

    /**
     * parse the response of the function getImageList.
     * @param response
     * @return the imageList.
     * @throws Exception
     */
    private List<IsoImage> parseImageList(String response) throws Exception {
        // An empty "images" array yields an empty list; a missing "images" key makes getJSONArray
        // throw JSONException.
        List<IsoImage> imageList = new ArrayList<IsoImage>();
        JSONObject json = JSONObject.fromObject(response);
        JSONArray imagesObject = json.getJSONArray("images");
        for(int i = 0;i<imagesObject.size();i++){
            JSONObject imageObject = imagesObject.getJSONObject(i);
            // Each element becomes a separate IsoImage without the url, header or httpRequest of
            // this instance.
            IsoImage image = parseImage(imageObject);
            imageList.add(image);
        }
        return imageList;
    }

    /**
     * the method use to check whether the image is exist,
     * when return is null the image is not exist,
     * other than it is exist
     * @param imageId
     * @return the image with this imageId
     * @throws Exception
     */
    public  IsoImage getImageByImageId(String imageId) throws Exception {
        this.httpRequest = new HttpRequest();
        Map<String,String> headerTemp = new HashMap<String,String>(header);
        // Added only to the copy; the shared header map is left unchanged.
        headerTemp.put("Content-Type", "application/octet-stream");
        StringBuilder urlTemp = new StringBuilder(url);
        urlTemp.append("/");
        urlTemp.append(imageId);
        // A HEAD request returns no body, so the metadata must come from the header lines that
        // httpHead returns.
        String[] response = httpRequest.httpHead(urlTemp.toString(), headerTemp);
        IsoImage image = null;
        if(response!=null){
            // A non-null array always yields an IsoImage, even when no header line matches,
            // leaving every field null.
            image = parseImage(response);
        }else{
            // Here response is null, so the logged text is the id followed by "null".
            LoggerTool.m_logger.error(imageId + response);
        }
        return image;
    }

    /**
     * called by the function getImageByImageId
     * @param response
     * @return the parsed image
     */
    private IsoImage parseImage(String[] response) {
        IsoImage image = new IsoImage();
        // Lines are matched case-insensitively on the lowercased copy, while the stored value
        // keeps its original case. Each line is tested against every key independently, and lines
        // with no matching key are ignored.
        for(int i = 0;i < response.length;i++){
            String headerLine = response[i];

            if(headerLine.toLowerCase().indexOf("x-image-meta-status")!=-1){
                // Every matched line must contain ": ", or nameValue[1] throws
                // ArrayIndexOutOfBoundsException; a value that itself contains ": " is cut at that
                // point.
                String[] nameValue = headerLine.split(": ");
                image.setImageStatus(nameValue[1]);
            }
            if(headerLine.toLowerCase().indexOf("x-image-meta-owner")!=-1){
                String[] nameValue = headerLine.split(": ");
                image.setOwner(nameValue[1]);
            }
            if(headerLine.toLowerCase().indexOf("x-image-meta-name")!=-1){
                String[] nameValue = headerLine.split(": ");
                image.setImageName(nameValue[1]);
            }
            if(headerLine.toLowerCase().indexOf("x-image-meta-container_format")!=-1){
                String[] nameValue = headerLine.split(": ");
                image.setContainerFormat(nameValue[1]);
            }
            if(headerLine.toLowerCase().indexOf("x-image-meta-created_at")!=-1){
                String[] nameValue = headerLine.split(": ");
                image.setCreatedAt(nameValue[1]);
            }
            if(headerLine.toLowerCase().indexOf("x-image-meta-updated_at")!=-1){
                String[] nameValue = headerLine.split(": ");
                image.setUpdatedAt(nameValue[1]);
            }
            if(headerLine.toLowerCase().indexOf("x-image-meta-id")!=-1){
                String[] nameValue = headerLine.split(": ");
                image.setImageId(nameValue[1]);
            }
            if(headerLine.toLowerCase().indexOf("x-image-meta-min_ram")!=-1){
                String[] nameValue = headerLine.split(": ");
                // Long.parseLong throws NumberFormatException for any non-numeric value, which
                // escapes getImageByImageId; the same holds for min_disk and size below.
                image.setMinRam(Long.parseLong(nameValue[1]));
            }
            // The trailing colon keeps this test from also matching the "x-image-meta-deleted_at"
            // line, which the next test handles.
            if(headerLine.toLowerCase().indexOf("x-image-meta-deleted:")!=-1){
                String[] nameValue = headerLine.split(": ");
                image.setDeleted(nameValue[1]);
            }
            if(headerLine.toLowerCase().indexOf("x-image-meta-deleted_at")!=-1){
                String[] nameValue = headerLine.split(": ");
                image.setDeletedAt(nameValue[1]);
            }
            if(headerLine.toLowerCase().indexOf("x-image-meta-virtual_size")!=-1){
                String[] nameValue = headerLine.split(": ");
                image.setVirtualSize(nameValue[1]);
            }
            if(headerLine.toLowerCase().indexOf("x-image-meta-checksum")!=-1){
                String[] nameValue = headerLine.split(": ");
                image.setCheckSum(nameValue[1]);
            }
            if(headerLine.toLowerCase().indexOf("x-image-meta-protected")!=-1){
                String[] nameValue = headerLine.split(": ");
                image.setProtect(nameValue[1]);
            }
            if(headerLine.toLowerCase().indexOf("x-image-meta-min_disk")!=-1){
                String[] nameValue = headerLine.split(": ");
                image.setMinDisk(Long.parseLong(nameValue[1]));
            }
            // "x-image-meta-virtual_size" does not contain this substring, so the virtual size
            // line is not parsed as the size.
            if(headerLine.toLowerCase().indexOf("x-image-meta-size")!=-1){
                String[] nameValue = headerLine.split(": ");
                image.setImageSize(Long.parseLong(nameValue[1]));
            }
            if(headerLine.toLowerCase().indexOf("x-image-meta-is_public")!=-1){
                String[] nameValue = headerLine.split(": ");
                image.setIsPublic(nameValue[1]);
            }
            if(headerLine.toLowerCase().indexOf("x-image-meta-disk_format")!=-1){
                String[] nameValue = headerLine.split(": ");
                image.setDiskFormat(nameValue[1]);
            }
        }
        return image;
    }

    /**
     * called by the function getImageList
     * @param imageObject
     * @return the parsed image
     * @throws Exception
     */
    private IsoImage parseImage(JSONObject imageObject) throws Exception{
        // Every key read here must be present; JSON-lib getString and getLong throw JSONException
        // on a missing key, which getImageList logs and rethrows.
        IsoImage image = new IsoImage();
        image.setCheckSum(imageObject.getString("checksum"));
        image.setContainerFormat(imageObject.getString("container_format"));
        image.setCreatedAt(imageObject.getString("created_at"));
        image.setDeleted(imageObject.getString("deleted"));
        image.setDeletedAt(imageObject.getString("deleted_at"));
        image.setDiskFormat(imageObject.getString("disk_format"));
        image.setImageId(imageObject.getString("id"));
        image.setImageName(imageObject.getString("name"));
        // size, min_disk and min_ram are read as numbers, so they are parsed from the JSON value
        // rather than kept as text like virtual_size.
        image.setImageSize(imageObject.getLong("size"));
        image.setImageStatus(imageObject.getString("status"));
        image.setIsPublic(imageObject.getString("is_public"));
        image.setMinDisk(imageObject.getLong("min_disk"));
        image.setMinRam(imageObject.getLong("min_ram"));
        image.setOwner(imageObject.getString("owner"));
        image.setProtect(imageObject.getString("protected"));
        image.setUpdatedAt(imageObject.getString("updated_at"));
        image.setVirtualSize(imageObject.getString("virtual_size"));
        return image;
    }

    public String getImageStatus() {
        return imageStatus;
    }
    /**
     * Each id-taking getter here and below performs its own HEAD lookup through getImageByImageId,
     * so reading several fields of one image sends one request per field; null is returned when
     * the lookup returns null.
     */
    public String getImageStatus(String imageId) throws Exception {
        IsoImage image = getImageByImageId(imageId);
        return image == null ? null : image.imageStatus;
    }
    public void setImageStatus(String imageStatus) {
        this.imageStatus = imageStatus;
    }
    public String getDeletedAt() {
        return deletedAt;
    }
    public String getDeletedAt(String imageId) throws Exception {
        IsoImage image = getImageByImageId(imageId);
        return image == null ? null : image.deletedAt;
    }
    public void setDeletedAt(String deletedAt) {
        this.deletedAt = deletedAt;
    }
    public String getImageName() {
        return imageName;
    }
    public String getImageName(String imageId) throws Exception {
        IsoImage image = getImageByImageId(imageId);
        return image == null ? null : image.imageName;
    }
    public void setImageName(String imageName) {
        this.imageName = imageName;
    }
    public String getDeleted() {
        return deleted;
    }
    public String getDeleted(String imageId) throws Exception {
        IsoImage image = getImageByImageId(imageId);
        return image == null ? null : image.deleted;
    }
    public void setDeleted(String deleted) {
        this.deleted = deleted;
    }
    public String getContainerFormat() {
        return containerFormat;
    }
    public String getContainerFormat(String imageId) throws Exception {
        IsoImage image = getImageByImageId(imageId);
        return image == null ? null : image.containerFormat;
    }
    public void setContainerFormat(String containerFormat) {
        this.containerFormat = containerFormat;
    }
    public String getCreatedAt() {
        return createdAt;
    }
    public String getCreatedAt(String imageId) throws Exception {
        IsoImage image = getImageByImageId(imageId);
        return image == null ? null : image.createdAt;
    }
    public void setCreatedAt(String createdAt) {
        this.createdAt = createdAt;
    }
    public String getDiskFormat() {
        return diskFormat;
    }
    public String getDiskFormat(String imageId) throws Exception {
        IsoImage image = getImageByImageId(imageId);
        return image == null ? null : image.diskFormat;
    }
    public void setDiskFormat(String diskFormat) {
        this.diskFormat = diskFormat;
    }
    public String getUpdatedAt() {
        return updatedAt;
    }
    public String getUpdatedAt(String imageId) throws Exception {
        IsoImage image = getImageByImageId(imageId);
        return image == null ? null : image.updatedAt;
    }

    public void setUpdatedAt(String updatedAt) {
        this.updatedAt = updatedAt;
    }
    public Long getMinDisk() {
        return minDisk;
    }
    /**
     * The Long comes straight from the parsed header, so null also results when the image exists
     * but sent no min_disk line.
     */
    public Long getMinDisk(String imageId) throws Exception {
        IsoImage image = getImageByImageId(imageId);
        return image == null ? null : image.minDisk;
    }
    public void setMinDisk(Long minDisk) {
        this.minDisk = minDisk;
    }
    public String getProtect() {
        return protect;
    }
    public String getProtect(String imageId) throws Exception {
        IsoImage image = getImageByImageId(imageId);
        return image == null ? null : image.protect;
    }
    public void setProtect(String protect) {
        this.protect = protect;
    }
    /**
     * Unlike the other fields, the id has no lookup overload, since the id is already needed to
     * perform a lookup.
     */
    public String getImageId() {
        return imageId;
    }
    public void setImageId(String imageId) {
        this.imageId = imageId;
    }
    public Long getMinRam() {
        return minRam;
    }
    public Long getMinRam(String imageId) throws Exception {
        IsoImage image = getImageByImageId(imageId);
        return image == null ? null : image.minRam;
    }
    public void setMinRam(Long minRam) {
        this.minRam = minRam;
    }
    public String getCheckSum() {
        return checkSum;
    }
    public String getCheckSum(String imageId) throws Exception {
        IsoImage image = getImageByImageId(imageId);
        return image == null ? null : image.checkSum;
    }
    public void setCheckSum(String checkSum) {
        this.checkSum = checkSum;
    }
    public String getOwner() {
        return owner;
    }
    public String getOwner(String imageId) throws Exception {
        IsoImage image = getImageByImageId(imageId);
        return image == null ? null : image.owner;
    }
    public void setOwner(String owner) {
        this.owner = owner;
    }
    public String getIsPublic() {
        return isPublic;
    }
    public String getIsPublic(String imageId) throws Exception {
        IsoImage image = getImageByImageId(imageId);
        return image == null ? null : image.isPublic;
    }
    public void setIsPublic(String isPublic) {
        this.isPublic = isPublic;
    }
    public String getVirtualSize() {
        return virtualSize;
    }
    public String getVirtualSize(String imageId) throws Exception {
        IsoImage image = getImageByImageId(imageId);
        return image == null ? null : image.virtualSize;
    }

    public void setVirtualSize(String virtualSize) {
        this.virtualSize = virtualSize;
    }

    public Long getImageSize() {
        return imageSize;
    }

    /**
     * Reports the "x-image-meta-size" header, which is distinct from the virtual size string.
     */
    public Long getImageSize(String imageId) throws Exception {
        IsoImage image = getImageByImageId(imageId);
        return image == null ? null : image.imageSize;
    }

    public void setImageSize(Long imageSize) {
        this.imageSize = imageSize;
    }

    /**
     * Holds the HttpRequest created by the most recent request method, not necessarily the one
     * given to the constructor.
     */
    public HttpRequest getHttpRequest() {
        return httpRequest;
    }

    public void setHttpRequest(HttpRequest httpRequest) {
        this.httpRequest = httpRequest;
    }
    /**
     * Returns the live map; entries added through it are sent with every later request.
     */
    public Map<String, String> getHeader() {
        return header;
    }
    public void setHeader(Map<String, String> header) {
        this.header = header;
    }
    /**
     * Returns the live builder; request methods copy it before appending, but appending to it
     * directly changes every later request path.
     */
    public StringBuilder getUrl() {
        return url;
    }
    /**
     * Stored without the port and version rewrite that the constructor applies, so the value must
     * already point at the images resource.
     */
    public void setUrl(StringBuilder url) {
        this.url = url;
    }
}
