/*
 * Defines the two user roles, Admin and Staff.
 */
package com.example.bellerel.desktop

enum class UserRole { Admin, Staff }
