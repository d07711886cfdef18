/*
 * Holds a message to share: title, description, JPEG thumbnail bytes, tag, action and extension
 * strings, and a pluggable media object. Builder flattens it into a Bundle under fixed
 * "_zmobject_" keys and rebuilds it from one. It records the media object's class name, so
 * fromBundle can recreate that object by reflection and let it read its own keys. checkArgs
 * enforces the length limits and leaves the final verdict to the media object.
 */
package com.tencent.lol.opensdk.modelmsg;

import android.graphics.Bitmap;
import android.os.Bundle;

import com.tencent.lol.opensdk.utils.Log;

import java.io.ByteArrayOutputStream;

public final class ZMMediaMessage
{
  public static final int TITLE_LENGTH_LIMIT = 512;
  public static final int DESCRIPTION_LENGTH_LIMIT = 1024;
  public static final int THUMB_LENGTH_LIMIT = 65536;
  
  public static final int MINI_PROGRAM__THUMB_LENGHT = 131072;
  
  public static final int MEDIA_TAG_NAME_LENGTH_LIMIT = 64;
  
  public static final int MESSAGE_ACTION_LENGTH_LIMIT = 2048;
  
  public static final int MESSAGE_EXT_LENGTH_LIMIT = 2048;
  private static final String TAG = "ZM.SDK.ZMMediaMessage";
  public String title;
  public String description;
  public byte[] thumbData;
  public IMediaObject mediaObject;
  public String mediaTagName;
  public String messageAction;
  public String messageExt;
  public int sdkVer;
  
  /**
   * serialize writes and unserialize reads the object's own keys in the shared bundle; fromBundle
   * also needs a public no-argument constructor to create the class.
   */
  public static abstract interface IMediaObject
  {
    public static final int TYPE_UNKNOWN = 0;
    public static final int TYPE_TEXT = 1;
    public static final int TYPE_IMAGE = 2;
    public static final int TYPE_VIDEO = 3;
    
    public abstract int type();
    
    public abstract void serialize(Bundle bundle);
    
    public abstract void unserialize(Bundle bundle);
    
    public abstract boolean checkArgs();
  }
  
  public static class Builder
  {
    public static final String KEY_IDENTIFIER = "_zmobject_identifier_";
    
    public Builder() {}
    
    public static Bundle toBundle(ZMMediaMessage msg)
    {
      Bundle bundle = new Bundle();
      bundle.putInt("_zmobject_sdkVer", msg.sdkVer);
      bundle.putString("_zmobject_title", msg.title);
      bundle.putString("_zmobject_description", msg.description);
      bundle.putByteArray("_zmobject_thumbdata", msg.thumbData);
      if (msg.mediaObject != null) {
        // fromBundle passes this name to Class.forName, so renaming or moving an implementation
        // stops bundles written under the old name from restoring it.
        bundle.putString(KEY_IDENTIFIER, msg.mediaObject.getClass().getName());
        msg.mediaObject.serialize(bundle);
      }
      bundle.putString("_zmobject_mediatagname", msg.mediaTagName);
      
      bundle.putString("_zmobject_message_action", msg.messageAction);
      bundle.putString("_zmobject_message_ext", msg.messageExt);
      return bundle;
    }
    
    public static ZMMediaMessage fromBundle(Bundle bundle) { ZMMediaMessage msg = new ZMMediaMessage();
      // Missing keys give defaults: 0 for sdkVer and null for every other field.
      msg.sdkVer = bundle.getInt("_zmobject_sdkVer");
      msg.title = bundle.getString("_zmobject_title");
      msg.description = bundle.getString("_zmobject_description");
      msg.thumbData = bundle.getByteArray("_zmobject_thumbdata");
      
      msg.mediaTagName = bundle.getString("_zmobject_mediatagname");
      msg.messageAction = bundle.getString("_zmobject_message_action");
      msg.messageExt = bundle.getString("_zmobject_message_ext");
      
      String className = bundle.getString(KEY_IDENTIFIER);
      // With no identifier the message comes back with a null mediaObject, and getType reports
      // TYPE_UNKNOWN.
      if ((className == null) || (className.length() <= 0)) {
        return msg;
      }
      try {
        // Any failure here, such as an unknown class, no usable constructor, a wrong type or an
        // unserialize error, is only logged; mediaObject then stays null or holds a partly read
        // instance.
        msg.mediaObject = ((IMediaObject)Class.forName(className).newInstance());
        msg.mediaObject.unserialize(bundle);
      } catch (Exception e) {
        Log.e(TAG, "get media object from bundle failed: unknown ident " + className + ", ex = " + e.getMessage());
      }
      
      return msg;
    }
  }
  
  public int getType() {
    return this.mediaObject == null ? IMediaObject.TYPE_UNKNOWN : this.mediaObject.type();
  }
  
  public ZMMediaMessage() {
    this(null);
  }
  
  public ZMMediaMessage(IMediaObject mediaObject)
  {
    this.mediaObject = mediaObject;
  }
  
  public void setThumbImage(Bitmap thumbImage) {
    try {
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      // JPEG at quality 85; a null bitmap or a failed compress is caught and logged, and thumbData
      // keeps its old value.
      thumbImage.compress(Bitmap.CompressFormat.JPEG, 85, baos);
      this.thumbData = baos.toByteArray();
      baos.close();
    } catch (Exception e) {
      Log.e(TAG, "setThumbImage exception:" + e.getMessage());
    }
  }
  
  /**
   * Returns false at the first broken rule: title over 512 chars, description over 1024, no
   * mediaObject, tag over 64, action or ext over 2048. Null strings pass; a 513-char title fails
   * before mediaObject is checked.
   */
  boolean checkArgs()
  {
    if ((this.title != null) && (this.title.length() > TITLE_LENGTH_LIMIT)) {
      Log.e(TAG, "checkArgs fail, title is invalid");
      return false;
    }
    if ((this.description != null) && (this.description.length() > DESCRIPTION_LENGTH_LIMIT)) {
      Log.e(TAG, "checkArgs fail, description is invalid");
      return false;
    }
    
    if (this.mediaObject == null) {
      Log.e(TAG, "checkArgs fail, mediaObject is null");
      return false;
    }
    if ((this.mediaTagName != null) && (this.mediaTagName.length() > MEDIA_TAG_NAME_LENGTH_LIMIT)) {
      Log.e(TAG, "checkArgs fail, mediaTagName is too long");
      return false;
    }
    if ((this.messageAction != null) && (this.messageAction.length() > MESSAGE_ACTION_LENGTH_LIMIT)) {
      Log.e(TAG, "checkArgs fail, messageAction is too long");
      return false;
    }
    if ((this.messageExt != null) && (this.messageExt.length() > MESSAGE_EXT_LENGTH_LIMIT)) {
      Log.e(TAG, "checkArgs fail, messageExt is too long");
      return false;
    }
    // Reached only when every field limit passes, so the media object validates its own fields
    // last.
    return this.mediaObject.checkArgs();
  }
}
