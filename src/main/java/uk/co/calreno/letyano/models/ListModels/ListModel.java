/*
 * Base class for list row models. Each subclass sets viewId to its layout and fills an inflated
 * view in buildView; onClick returns the optional intent, and onItemClick does nothing unless a
 * subclass overrides it.
 */
package uk.co.calreno.letyano.models.ListModels;

import android.content.Context;
import android.content.Intent;
import android.view.View;

public abstract class ListModel {

    public int viewId;

    public Intent onClickIntent;

    public abstract void buildView(Context c, View convertView);

    public Intent onClick(){
        return onClickIntent;
    }

    public void onItemClick(Context c){

    }

}
