/*
 * Loads JS ad creatives delivered either as HTML or as a JSON description, then downloads their
 * assets and renders them. handleLoad reads the creative's IDs, may resolve a VAST video through
 * applyVastVideo, and registers the request in CreativeRegistry. It then works out the product
 * type, merges that type's placement variables from the stored manifest via applyProductVars, and
 * hands every asset to a DownloadQueue. The queue's success callback calls renderCreative, which
 * builds the final HTML or JSON and calls onCreativeReady; its failure callback calls loadFailed.
 * The vast field is written by applyVastVideo and read later by downloadAssets, so the VAST step
 * must run before the downloads are queued.
 */
package com.adsdk.core.creative;

import com.adsdk.core.ads.AdControllerFactory;
import com.adsdk.core.ads.AdWorkflow;
import com.c.a.d.AdController;
import com.pelmevex.display.AdActivity;
import com.adsdk.core.display.base.DisplayManager;
import com.adsdk.core.engine.common.Logger;
import com.adsdk.core.display.model.AdEntry;
import com.adsdk.core.display.model.AdManifest;
import com.adsdk.core.display.model.AssetInfo;
import com.adsdk.core.display.model.VastDocument;
import com.adsdk.core.display.io.storage.StorageUtils;
import com.adsdk.core.display.io.cache.AssetCache;
import com.adsdk.core.display.io.cache.AdStore;
import com.adsdk.core.display.bridge.JsBridge;
import com.adsdk.core.registry.CreativeRegistry;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Loads, downloads the assets of and renders JS creatives.
 */

public class JsCreative extends  Creative{

    /**
     * Maps a JSON structure.type to the product type that applyProductVars matches against
     * placement names, e.g. "rescue" becomes "views"; any other type yields null.
     */
    private static final Map<String, String> STRUCTURE_TYPES = new HashMap<String, String>() {{
        put("rally", "flex");
        put("rescue", "views");
        put("reward", "rewards");
    }};

    /**
     * Assigned only in applyVastVideo; downloadAssets queues its video when it is non-null.
     */
    private VastResult vast = null;

    public JsCreative() {
        super("pelmevex");
    }

    @Override
    public AdController handleLoad(AdController controller, final LoadContext context) {
        String type = null;
        final CreativeRequest request = (CreativeRequest)controller;
        try {
            String html = request.getHtml();
            String url = request.getBaseUrl();
            JSONObject payload = null;
            JSONObject assets = null;
            JSONObject copy = null;
            JSONObject json = request.getJson();

            // payload and assets are both left null unless the JSON has both keys, so a JSON
            // creative missing either is searched for IDs without them.
            if(json != null && json.has("payload") && json.has("assets")){
                payload = json.getJSONObject("payload");
                assets = json.getJSONObject("assets");
            }

            if(json != null && json.has("copy")){
                copy = json.getJSONObject("copy");
            }

            // extract creativeId
            String creativeId = AdWorkflow.extractField(html, payload, "<html\\s*id=\"(.*)\"\\s*>", "adsvrCreativeID");
            // Each lookup pairs a regex over the HTML with a key in the JSON object given beside
            // it; brandName is looked up in copy and vastSrc in assets rather than payload.
            String advertiserId = AdWorkflow.extractField(html, payload, "advertiserID\"\\s*:\\s*\"(.*?)\"", "adsvrAdvertiserID");
            String orderId = AdWorkflow.extractField(html, payload, "euui\"\\s*:\\s*\"(.*?)\"", "adsvrOrderID");
            String lineItemId = AdWorkflow.extractField(html, payload, "adid\"\\s*:\\s*\"(.*?)\"", "adsvrLineItemID");
            String brandName = AdWorkflow.extractField(html, copy, "brandName\\s*:\\s*'(.*?)'", "brandName");
            String vastsrc = AdWorkflow.extractField(html, assets,"Config\\.video\\.vast\\s=\\s\"(.*)\";", "vastSrc");
            // Without a creative ID the load fails before the request is registered or any VAST is
            // fetched.
            if (creativeId == null) {
                Logger.error("could not extract creative id from url: " + url);
                Logger.error("html: " + html);
                loadFailed(request, context);
                return request;
            }
            else if(vastsrc !=null && !vastsrc.isEmpty()) {
                // applyVastVideo returns true only when both a video URL and a duration were
                // applied, so a VAST without a duration also fails the load.
                if (!applyVastVideo(vastsrc,request,html, context)){
                    loadFailed(request, context);
                    return request;
                }
            }
            // register as creative
            request.setHtmlId(creativeId);
            request.setCreativeId(creativeId);
            request.setOrderId(orderId);
            request.setLineItemId(lineItemId);
            request.setAdvertiserId(advertiserId);
            request.setBrandName(brandName);
            // Registration must come before applyProductVars, which looks the controller up again
            // by creativeId.
            CreativeRegistry.getInstance().register(request);

            // find creative type
            if (json == null) {
                final String productKey = "product_type";
                final String splitter1 = ":";
                final String splitter2 = ",";
                // Example: for the text "product_type": "rally", the substring from the colon is :
                // "rally", with the comma at index 9, so substring(3, 8) gives rally.
                int productIndex = html.indexOf(productKey);
                if(productIndex > 0){
                    String temp = html.substring(productIndex);
                    int colonIndex = temp.indexOf(splitter1);
                    temp = temp.substring(colonIndex);
                    int commaIndex = temp.indexOf(splitter2);
                    type = temp.substring(3, commaIndex-1);
                }
                if(type.length() < 1) {
                    // not a creative
                    Logger.error("could not extract product from html: " + html);
                    loadFailed(request, context);
                    return request;
                }
            } else {
                if(json.has("structure") && json.getJSONObject("structure") != null){
                    JSONObject structure = json.getJSONObject("structure");
                    // The type comes only from STRUCTURE_TYPES, e.g. "rally" becomes "flex".
                    type = STRUCTURE_TYPES.get(structure.getString("type"));
                } else {
                    // not a creative
                    Logger.error("could not extract type from JSON");
                    loadFailed(request, context);
                    return request;
                }
            }
            applyProductVars(type, request.getCreativeId());

            // download all creative assets
            Map<String, AssetInfo> assetMap = context.getCatalog().getAssets(creativeId);
            // A missing catalog entry fails only HTML creatives; a JSON creative goes on because
            // its asset URLs are read from the JSON itself.
            if (assetMap == null && json == null) {
                loadFailed(request, context);
                return request;
            }

            // Checked before any download is queued. Error code 10 is the same one used for an
            // empty cache directory.
            if(!StorageUtils.isSdCardAvailable()){
                Logger.log("No SD Present");
                reportError(request, context, 10, "SD card is not available");
                return request;
            }
            try {
                // Exceptions from queuing, such as the missing "assets" node in
                // downloadCreativeAssets, are turned into loadFailed here rather than by the outer
                // catch.
                downloadAssets(request, context, assetMap);
            } catch (Exception e) {
                loadFailed(request, context);
                return request;
            }

        }
        catch (Exception e) {
            Logger.error("loadDone() failed", e);
            loadFailed(request, context);
        }
        return request;
    }

    /**
     * The VAST location is set as the document's XML on a temporary controller that carries the
     * request's HTML. The parse result is kept in the vast field, so the video download is queued
     * even when this method returns false.
     */
    private boolean applyVastVideo(String vastUrl, AdController request, String body, LoadContext context) throws Exception{
        VastParser parser = new VastParser();
        VastDocument doc=new VastDocument();
        doc.setXml(vastUrl);

        boolean applied = false;
        AdController tmpController = AdControllerFactory.getInstance().create(request.getAdId());
        tmpController.setRenderedHtml(body);
        tmpController.setVastDocument(doc);

        vast = parser.parse(vastUrl,tmpController, context);

        if(vast.getVideoUrl() != null) {
            // Replace the video source with the vast-specified one.
            JSONObject json = request.getJson();
            if(json == null) {
                // HTML creative
                body = body.replaceAll("Config\\.video\\.mp4\\s*=\\s*\"(.*)\";", "Config.video.mp4 = \"" + vast.getVideoUrl() + "\";");
                Logger.log("vast video = Config.video.mp4 = \"" + vast.getVideoUrl() + "\";");
            } else {
                JSONObject assets = null;
                if(json.has("assets"))
                    assets = json.getJSONObject("assets");
                if (assets == null) {
                    return applied;
                }
                // Overwriting videoSrc means downloadCreativeAssets later queues the VAST video
                // URL, because only vastSrc and sdkIosSrc are skipped there.
                assets.put("videoSrc",vast.getVideoUrl());
                json.put("assets",assets);
                request.setJson(json);
            }

            if(vast.getDuration() != null) {
                // Replace the default duration with the value specified within the VAST.
                String duration = vast.getDuration();

                json = request.getJson();
                if(json == null) {
                    // HTML creative
                    body = body.replaceAll("Config\\.video\\.duration\\s*=\\s*\"(.*)\";", "Config.video.duration = \"" + duration + "\";");
                    request.setRenderedHtml(body);
                    Logger.log("vast duration = Config.video.duration = \"" + duration + "\";");
                } else {
                    JSONObject structure = null;
                    if(json.has("structure") && json.getJSONObject("structure") != null)
                        structure = json.getJSONObject("structure");
                    else
                        return applied;
                    // JSON creatives keep the VAST duration as structure.videoDuration; a JSON
                    // without a structure node returns false and so fails the load.
                    structure.put("videoDuration",duration);
                    json.put("structure",structure);
                    request.setJson(json);
                }
                applied = true;
            }
        }
        return applied;
    }

    /**
     * Walks every campaign in the stored manifest. For a campaign whose key equals creativeId,
     * ignoring case, it copies each variable of each entry's placement named like type, also
     * ignoring case, into the controller's zone vars. Example: type "flex" matches a placement
     * "FLEX". Later entries overwrite earlier keys. When the store, the manifest or its campaigns
     * are null, nothing changes.
     */
    private void applyProductVars(String type, String creativeId) {
        final AdController controller= CreativeRegistry.getInstance().get(creativeId);
        final HashMap<String,String> placementVars = controller.getZoneVars();
        AdStore store = DisplayManager.getStore();
        if(store != null) {
            AdManifest manifest = store.getManifest();
            if(manifest != null) {
                ConcurrentMap<String, List<AdEntry>> campaigns = manifest.getCampaigns();
                if(campaigns != null) {
                    Iterator<Map.Entry<String, List<AdEntry>>> it = campaigns.entrySet().iterator();
                    while(it.hasNext()) {
                        Map.Entry<String, List<AdEntry>> campaign = it.next();
                        String creativeName = campaign.getKey();
                        for(AdEntry ae : campaign.getValue()) {
                            if(ae.placements != null){
                                for(Map.Entry<String, HashMap<String, String>> placement : ae.placements.entrySet()){
                                    String placementName = placement.getKey();
                                    if(placementName.equalsIgnoreCase(type)){
                                        for(Map.Entry<String, String> varEntry : placement.getValue().entrySet()){
                                            String varKey = varEntry.getKey();
                                            String varValue = varEntry.getValue();
                                            if(creativeId.equalsIgnoreCase(creativeName)){
                                                placementVars.put(varKey,varValue);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // The merged map is written back only when the campaign map exists.
                    controller.setZoneVars(placementVars);
                }
            }
        }
    }

    /**
     * Queues four sources into one DownloadQueue: the catalog asset map, the JSON creative tag and
     * assets, downloadable zone-var values and the VAST video. The queue is handed to the cache
     * only after every task is added, so the callbacks refer to the complete set.
     */
    private void downloadAssets(final CreativeRequest request, final LoadContext context, Map<String, AssetInfo> assetMap) throws Exception {
        AssetCache cache = context.getCache();
        String directory = cache.getDirectory();
        if(directory == ""){
            reportError(request,context,10, "SD card is not available");
            return;
        }
        // Rendering happens only through this callback, after the queue reports success.
        Callback onSuccess = new Callback() {
            @Override
            public void run() {
                // render creative
                renderCreative(request, context);
            }
        };
        Callback onFailure = new Callback() {
            @Override
            public void run() {
                loadFailed(request, context);
            }
        };

        // add assets to the download queue
        DownloadQueue queue = new DownloadQueue(onSuccess, onFailure);
        if (assetMap != null) {
            for (String assetId : assetMap.keySet()) {
                AssetInfo assetInfo = assetMap.get(assetId);
                if (assetInfo == null) {
                    Logger.warn("unable to find asset with id " + assetId);
                    continue;
                }

                String url = assetInfo.getUrl();
                // Catalog assets are stored under their asset ID; every other source is stored
                // under AdManifest.toFileName of its URL.
                File dest = new File(directory, assetId).getAbsoluteFile();
                DownloadTask task = new DownloadTask(url, dest.getAbsolutePath(), assetInfo.getSize());
                // Records each URL with its local path on the request, and the same is done for
                // the other sources, except the creative tag.
                request.addDownloadedAsset(url,dest.getAbsolutePath());
                queue.add(task);
            }
        }
        if(request.getJson() != null) {
            downloadCreativeAssets(queue, request, directory);
        }

        downloadVastAssets(queue, request, directory);

        if(vast != null) {
            String url = vast.getVideoUrl();
            String fileName = AdManifest.toFileName(vast.getVideoUrl());
            // Long names are cut, e.g. a 200-character name becomes its first 100 characters plus
            // ".mp4", 104 in all.
            if(fileName.length() > 160)
                fileName = fileName.substring(0,100) + ".mp4";
            File dest = new File(directory,fileName);
            vast.saveVideo(dest);
            DownloadTask task = new DownloadTask(url, dest.getAbsolutePath(), 0);
            request.addDownloadedAsset(url,dest.getAbsolutePath());
            queue.add(task);
        }

        // execute download
        cache.download(queue);
    }

    /**
     * Queues every zone-var value that StorageUtils.isDownloadable accepts, including variables
     * merged from the manifest by applyProductVars. A null zone-var map queues nothing.
     */
    private void downloadVastAssets(DownloadQueue queue, CreativeRequest request, String directory) throws Exception {
        if(request.getZoneVars() != null) {
            for(String varName: request.getZoneVars().keySet()){
                if(StorageUtils.isDownloadable(request.getZoneVars().get(varName))) {
                    String url = request.getZoneVars().get(varName);
                    File creativeFile = new File(directory,AdManifest.toFileName(url));
                    DownloadTask creativeTask = new DownloadTask(url, creativeFile.getAbsolutePath(),0);
                    request.addDownloadedAsset(url, creativeFile.getAbsolutePath());
                    queue.add(creativeTask);
                }
            }
        }
    }

    /**
     * The creative tag is queued first and is not recorded as a downloaded asset; it is saved
     * under its toFileName name. A JSON without "assets" throws here after the tag has already
     * been queued.
     */
    private void downloadCreativeAssets(DownloadQueue queue, CreativeRequest request, String directory) throws Exception{
        //add creative tag
        String url = request.getJson().getString("creative_tag");
        File creativeFile = new File(directory,AdManifest.toFileName(url));
        DownloadTask creativeTask = new DownloadTask(url, creativeFile.getAbsolutePath(),0);
        queue.add(creativeTask);

        if(!request.getJson().has("assets")){
            throw new RuntimeException("No Assets Node");
        }
        JSONObject assets = request.getJson().getJSONObject("assets");
        Iterator<String> keys = assets.keys();
        while(keys.hasNext()){
            String key = keys.next();
            // sdkAndroidSrc is not skipped, so it is downloaded; renderCreative later requires a
            // replacement keyed by its value.
            if(! key.equals("vastSrc") && !key.equals("sdkIosSrc")){
                String value = assets.getString(key);
                if(!value.isEmpty() && StorageUtils.isDownloadable(value)){
                    File dest = new File(directory, AdManifest.toFileName(value));
                    DownloadTask task = new DownloadTask(value, dest.getAbsolutePath(), 0);
                    request.addDownloadedAsset(value,dest.getAbsolutePath());
                    queue.add(task);
                }
            }
        }
    }

    /**
     * Adds dfpURL to the JSON and copies creative_tag into the request; a missing creative_tag
     * throws JSONException, which renderCreative turns into loadFailed.
     */
    private void prepareTag(CreativeRequest request) throws JSONException{
        //add dfpURL to the creative
        request.getJson().put("dfpURL", request.getTagUrl());
        request.setCreativeTag(request.getJson().getString("creative_tag"));
    }

    /**
     * Reads the cached file named by toFileName of the request's tag URL, line by line, appending
     * '\n' after every line including the last. It returns null when the file does not exist.
     */
    private String readCachedHtml(CreativeRequest request, LoadContext context) throws Exception{
        final String fileName = AdManifest.toFileName(request.getTagUrl());
        File cached = new File(context.getCache().getDirectory(), fileName);
        if(cached.exists()){
            StringBuilder contents = new StringBuilder();
            BufferedReader input = new BufferedReader(new FileReader(cached));
            String line = null; //not declared within while loop
            while (( line = input.readLine()) != null){
                contents.append(line);
                contents.append('\n');
            }
            input.close();
            return contents.toString();
        } else {
            return null;
        }
    }

    /**
     * For HTML creatives it applies the replacements, injects the bridge script at its marker and
     * maps the zone vars. For JSON creatives it fills the cached tag HTML with the bridge source,
     * applies the replacements to both the JSON and the HTML, and attaches sdkVars, zoneVars and
     * sessionInfo. Each path ends in onCreativeReady or loadFailed.
     */
    public void renderCreative(final CreativeRequest request, final LoadContext context) {
        if(request.getJson() == null ){
            // HTML creative
            String html = request.getHtml();
            for(String key: request.getReplacements().keySet()){
                // replaceAll treats each key as a regex and each value as a replacement string, so
                // '$' and '\' in a value are interpreted, not copied.
                html = html.replaceAll(key, request.getReplacements().get(key));
            }
            String js = JsBridge.getInstance().getScript(false);
            Logger.error("SCRIPT" + js);
            // An HTML creative without the injection marker cannot receive the bridge script, so
            // the load fails.
            if(html.contains("<!--INJECT_JAVASCRIPT-->")){
                html = html.replaceAll("<!--INJECT_JAVASCRIPT-->",js);
            } else{
                loadFailed(request,context);
                return;
            }
            request.setHtml(html);
            // Zone vars are mapped only after the replacements, because mapZoneVars reads the same
            // replacement table.
            mapZoneVars(request);
            onCreativeReady(request,context);
        } else {
            try{
                prepareTag(request);
                // cached creative html
                String html = readCachedHtml(request, context);
                if (html == null) {
                    loadFailed(request, context);
                } else {
                    String bridgeKey = request.getJson().getJSONObject("assets").getString("sdkAndroidSrc");
                    // The JSON path needs a replacement for the sdkAndroidSrc URL to build the
                    // bridge source; without it the load fails.
                    if (request.getReplacements().containsKey(bridgeKey)) {
                        // Removes every backslash from the bridge source before it is placed at
                        // the marker.
                        String bridgeSrc = request.getReplacements().get(bridgeKey).replaceAll("\\\\", "");
                        html = html.replaceAll("<!--BRIDGE_SRC-->", bridgeSrc);
                        request.setRenderedHtml(html);
                        String json = request.getJson().toString().replace("\\/", "/");
                        html = request.getHtml();
                        for (String key : request.getReplacements().keySet()) {
                            String value = request.getReplacements().get(key);
                            json = json.replaceAll(key, value);
                            html = html.replaceAll(key, value);
                        }
                        // The replaced values need to be mapped to the zone vars
                        mapZoneVars(request);

                        // The substituted string is parsed again; if a substitution breaks the
                        // JSON, the JSONException reaches the catch below and the load fails.
                        JSONObject finalJson = new JSONObject(json);
                        JSONObject sdkVarsJson = new JSONObject(CreativeRegistry.getInstance().sdkVars);
                        finalJson.put("sdkVars", sdkVarsJson);
                        JSONObject zoneVarsJson = new JSONObject(request.getZoneVars());
                        finalJson.put("zoneVars", zoneVarsJson);
                        JSONObject sessionInfo = new JSONObject(AdActivity.buildSessionParams());
                        finalJson.put("sessionInfo", sessionInfo);
                        request.setJson(finalJson);
                        request.setHtml(html);
                        onCreativeReady(request, context);
                    } else {
                        loadFailed(request, context);
                    }
                }
            }catch(Exception e){
                Logger.error("Exception ",e);
                loadFailed(request, context);
            }
        }
    }

    /**
     * Each zone-var value that is itself a replacement key is swapped for that key's replacement,
     * e.g. an asset URL becomes the value mapped to it. Only existing keys are overwritten while
     * their key set is iterated, so the map's structure never changes during the loop.
     */
    private void mapZoneVars(CreativeRequest request){
        for(String key: request.getZoneVars().keySet()){
            String placeholder = request.getZoneVars().get(key);
            if(request.getReplacements().containsKey(placeholder)){
                String value = request.getReplacements().get(placeholder);
                request.getZoneVars().put(key, value);
            }
        }
    }

}
