package com.dradenix.ase.pool;

import com.dradenix.ase.pool.ResultHolder;

interface IAsyncServiceCallback {
    void onWorkerThreadComplete(int type, in List<ResultHolder> responseList);
}
