/*
 * Skeleton for RecyclerView adapters that routes framework callbacks into typed hooks.
 * onCreateViewHolder goes through createHolder to newHolder, onBindViewHolder casts to T and goes
 * through bindHolder to bindItem, and getItemCount returns itemCount. Subclasses supply the three
 * abstract methods and may override createHolder or bindHolder to wrap them.
 */
package com.veltazo.greatsignal.adapter.base;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.veltazo.greatsignal.adapter.ItemClickListener;

public abstract class BaseRecyclerAdapter<T extends BaseRecyclerHolder> extends RecyclerView.Adapter {

    protected Context context;
    protected LayoutInflater inflater;
    /**
     * Stored for subclasses; the base class never calls it, and it may be null.
     */
    protected ItemClickListener listener;

    public BaseRecyclerAdapter(@NonNull Context context, @Nullable ItemClickListener listener) {
        this.context = context;
        this.listener = listener;
        inflater = LayoutInflater.from(context);
    }

    public abstract T newHolder(ViewGroup parent, int viewType);

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The unchecked cast holds as long as every holder comes from newHolder, which returns T.
        bindHolder((T) holder, position);
    }

    public T createHolder(ViewGroup parent, int viewType) {
        return newHolder(parent, viewType);
    }

    public void bindHolder(T holder, int position) {
        bindItem(holder, position);
    }

    @Override
    public int getItemCount() {
        return itemCount();
    }

    public abstract int itemCount();
    public abstract void bindItem(T holder, int position);
}
