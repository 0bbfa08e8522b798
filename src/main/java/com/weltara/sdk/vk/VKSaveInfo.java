/*
 * Holds photo id, album id and owner id, and builds an attachment string from them.
 */
package com.weltara.sdk.vk;

class VKSaveInfo
{
    public int _id;
    public int _albumId;
    public int _ownerId;

    public VKSaveInfo(int id, int albumId, int ownerId)
    {
        this._id = id;
        this._albumId = albumId;
        this._ownerId = ownerId;
    }

    public String getAttachment()
    {
        // Album id is not used; owner 5 and id 7 give "photo5_7".
        return "photo" + _ownerId + "_" + _id;
    }
}
