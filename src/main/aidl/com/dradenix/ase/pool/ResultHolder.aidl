package com.dradenix.ase.pool;

parcelable ResultHolder;
