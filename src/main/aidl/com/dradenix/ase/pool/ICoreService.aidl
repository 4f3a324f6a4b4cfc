package com.dradenix.ase.pool;

import com.dradenix.ase.pool.IAsyncServiceCallback;
import com.dradenix.ase.pool.MyMap;

interface ICoreService {
    boolean scanAndIndex(boolean bool, IAsyncServiceCallback callBack);
    boolean getIndexStatus();
    void query(String queryStr, IAsyncServiceCallback callBack);
    void notify(in MyMap map);
}
