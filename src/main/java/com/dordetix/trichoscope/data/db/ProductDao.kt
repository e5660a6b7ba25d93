/*
 * Room data access for the product catalogue: an observed list, a lookup by id, and
 * insert-or-replace, update and delete of one row or a batch.
 */
package com.dordetix.trichoscope.data.db

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import com.dordetix.trichoscope.data.db.entity.ProductEntity
import kotlinx.coroutines.flow.Flow

@Dao
interface ProductDao {

    /**
     * Most recently inserted or replaced first.
     */
    @Query("SELECT * FROM products ORDER BY rowid DESC")
    fun observeAll(): Flow<List<ProductEntity>>

    /**
     * Returns null when no row has this id.
     */
    @Query("SELECT * FROM products WHERE id = :id")
    suspend fun findById(id: String): ProductEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(product: ProductEntity)

    /** Carga en lote: las existentes se reemplazan. */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAll(products: List<ProductEntity>)

    @Update
    suspend fun update(product: ProductEntity)

    @Delete
    suspend fun delete(product: ProductEntity)
}
